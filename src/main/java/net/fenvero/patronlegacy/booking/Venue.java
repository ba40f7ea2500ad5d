/*
 * Reads one venue's details from a JSON object through BookingParser's optText and optFlag helpers
 * and exposes them through getters, with no setters to change them afterwards. Missing text keys
 * become empty strings and missing flags false.
 */
package net.fenvero.patronlegacy.booking;

import org.json.JSONObject;

/**
 * Describes a venue
 */
public class Venue {
    // Venue code
    private String code;

    // Venue name
    private String name;

    // Short name
    private String shortName;

    // Venue website
    private String website;

    // Venue telephone number
    private String telephone;

    // Physical address of venue
    private String addressLine1;

    // Physical address of venue
    private String addressLine2;

    // Latitude coordinate
    private String latitude;

    // Longitude coordinate
    private String longitude;

    // If booking is enabled for this venue
    private Boolean bookingEnabled;

    // Site alert text
    private String siteAlert;

    // If this venue is information only
    private Boolean infoOnly;

    /**
     * Several JSON keys differ from the field names: webSite, address1, address2, geolat and
     * geolon; coordinates stay as text and are not parsed into numbers.
     */
    public Venue(final JSONObject venue){
        code = BookingParser.optText(venue,"code", "");
        name =  BookingParser.optText(venue,"name", "");
        shortName =  BookingParser.optText(venue,"shortName", "");
        website =  BookingParser.optText(venue,"webSite", "");
        telephone =  BookingParser.optText(venue,"telephone", "");
        addressLine1 =  BookingParser.optText(venue,"address1", "");
        addressLine2 =  BookingParser.optText(venue,"address2", "");
        latitude =  BookingParser.optText(venue,"geolat", "");
        longitude =  BookingParser.optText(venue,"geolon", "");
        // A venue without a bookingEnabled key reports false from isBookingEnabled, and likewise a
        // missing infoOnly key for isInfoOnly.
        bookingEnabled =  BookingParser.optFlag(venue,"bookingEnabled", false);
        siteAlert =  BookingParser.optText(venue,"siteAlert", "");
        infoOnly =  BookingParser.optFlag(venue,"infoOnly", false);
    }

    public String getAddress1() {
        return addressLine1;
    }

    public String getAddress2() {
        return addressLine2;
    }

    public Boolean isBookingEnabled() {
        return bookingEnabled;
    }

    public String getCode() {
        return code;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Boolean isInfoOnly() {
        return infoOnly;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Empty when the JSON has no siteAlert key.
     */
    public String getSiteAlert() {
        return siteAlert;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getWebsite() {
        return website;
    }
}
