/*
 * Holds one ticket type parsed from JSON, plus a count of selected tickets that increment and
 * decrement keep at either zero or at least minQuantity.
 */
package net.fenvero.patronlegacy.booking;

import static net.fenvero.patronlegacy.booking.BookingParser.optFlag;
import static net.fenvero.patronlegacy.booking.BookingParser.optInt;
import static net.fenvero.patronlegacy.booking.BookingParser.optText;

import org.json.JSONObject;

public class TicketType2 {
private int count = 0;
private String seatCode, ticketCode, name, seatDescription;
private int seatQuantity, minQuantity, price;
private boolean neverApplyBookingFee;
private String[] schemeCodes;

public TicketType2(JSONObject data){
    ticketCode = optText(data, "ticketCode", "");
    name = optText(data, "name", "");
    seatCode = optText(data, "seatCode", "");
    seatDescription = optText(data, "seatDescription", "");
    seatQuantity = optInt(data, "seatQuantity", 1);
    minQuantity = optInt(data, "minQuantity", 0);
    price = optInt(data,"price",0);
    neverApplyBookingFee = optFlag(data, "neverApplyBookingFee", false);
    String schemes = optText(data, "schemeCodes", "");
    // An empty or absent value gives an empty array instead of split's single empty string. Codes
    // are not trimmed, so "A, B" yields "A" and " B".
    if(schemes.equals("")){
        schemeCodes = new String[]{};
    }else{
        schemeCodes = schemes.split(",");
    }
}

/**
 * Raising the count from zero jumps straight to the minimum: with minQuantity 3, one call moves 0
 * to 3, and later calls give 4, then 5.
 */
public void increment(){
    count ++;
    if(count < minQuantity){
        count = minQuantity;
    }
}

public void reset(){
    count = 0;
}

/**
 * Falling below the minimum drops the count to zero: with minQuantity 3, decrementing from 3 gives
 * 0, not 2. A count of 0 stays 0.
 */
public void decrement(){
    if(count > 0) {
        count--;
        if (count < minQuantity) {
            count = 0;
        }
    }
}

public int getCount() {
    return count;
}

public String getTicketCode() {
    return ticketCode;
}

public String getName() {
    return name;
}

public boolean isNeverApplyBookingFee() {
    return neverApplyBookingFee;
}

public int getPrice() {
    return price;
}

public int getSeatQuantity() {
    return seatQuantity;
}

public String[] getSchemeCodes() {
    return schemeCodes;
}

public String getSeatCode() {
    return seatCode;
}

public String getSeatDescription() {
    return seatDescription;
}
}
