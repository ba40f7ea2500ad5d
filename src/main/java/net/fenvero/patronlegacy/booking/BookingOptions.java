package net.fenvero.patronlegacy.booking;

public class BookingOptions {
    public Boolean cancellable = false;
    public Boolean transferable = false;
    public Boolean refundable = false;
    public String message = "";
    public String[] emailTypes = new String[]{};
    public String[] phoneTypes = new String[]{};
    public String[] seatTypes = new String[]{};
    public String[] payTypes = new String[]{};
    public String[] extras = new String[]{};
}
