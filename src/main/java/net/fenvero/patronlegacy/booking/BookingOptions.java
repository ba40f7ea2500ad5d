/*
 * Plain settings holder for card acceptance: three Boolean scheme flags, an acceptedCards string
 * and five prefix arrays, all public and defaulting to false or empty, with no behaviour.
 */
package net.fenvero.patronlegacy.booking;

public class BookingOptions {
    public Boolean amexAllowed = false;
    public Boolean laserAllowed = false;
    public Boolean maestroAllowed = false;
    public String acceptedCards = "";
    public String[] visaPrefixes = new String[]{};
    public String[] mastercardPrefixes = new String[]{};
    public String[] amexPrefixes = new String[]{};
    public String[] laserPrefixes = new String[]{};
    public String[] maestroPrefixes = new String[]{};
}
