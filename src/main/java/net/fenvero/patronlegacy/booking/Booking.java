/*
 * Holds one booking's details and turns them into a confirmation email request, a calendar insert
 * intent, a share intent and display strings. Three constructors fill the same fields: one
 * classifies the values of a JSON object by their shape, one copies fields from a ShowInfo, and
 * one builds a fresh booking from a Film and a Booking2 selection. The multi-line bookingInfo text
 * links them: buildBookingInfo writes film, site, date and hall on its first four lines, and
 * splitBookingInfo reads title, site, hall and seats back by line position, so both must keep the
 * same layout. addToCalendar calls equals on hallName directly, so it needs that field set.
 */
package net.fenvero.patronlegacy.booking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;

import org.json.JSONArray;
import org.json.JSONObject;

public class Booking {
    /**
     * The SerializedName keys let Gson fill these fields from objects with capitalised keys; the
     * JSON constructor below reads values itself and looks up only AltRef, RunningTime,
     * PointsEarned and Seats by key.
     */
    @SerializedName("Audit")
    private String audit;
    @SerializedName("AltRef")
    private String altRef;
    @SerializedName("ImgUrl")
    private String imgUrl;
    @SerializedName("Title")
    private String title;
    @SerializedName("Seats")
    private String seats;
    @SerializedName("SiteName")
    private String siteName;
    @SerializedName("HallName")
    private String hallName;
    @SerializedName("ShowDateTime")
    private String showDateTime;
    /**
     * Minutes: addToCalendar adds this to the show start with Calendar.MINUTE to get the event
     * end.
     */
    @SerializedName("RunningTime")
    private int runningTime;
    @SerializedName("BookingDateTime")
    private String bookingDateTime;
    @SerializedName("PointsEarned")
    private int pointsEarned;
    @SerializedName("BookingInfo")
    private String bookingInfo;
    @SerializedName("EmailAddress")
    private String emailAddress;
    @SerializedName("Name")
    private String customerName;

    /**
     * Result listener for the email request; its onParsed ignores the parsed reply.
     */
    private ApiRequest.ResultListener jsonCallback = new ApiRequest.ResultListener() {
        @Override
        public void onParsed(JSONObject data) {

        }
    };
    /**
     * Status listener for the email request: prints the request string to standard output whether
     * or not the error flag is set.
     */
    private ApiRequest.StatusListener logListener = new ApiRequest.StatusListener() {
        @Override
        public void onStatus(String request, Boolean error) {
            System.out.print(request);
        }
    };

    /**
     * Builds a booking by guessing what each value of the JSON object is from its shape, since the
     * first pass ignores key names: info.toJSONArray(info.names()) yields the values in key order,
     * and a later value of the same kind overwrites an earlier one. After the pass, the AltRef,
     * RunningTime, PointsEarned and Seats keys override the guesses when present, and
     * splitBookingInfo fills title, siteName, hallName and seats from the multi-line text. Any
     * exception, including one from a null or too-short bookingInfo, is logged and leaves the
     * fields set so far in place.
     */
    public Booking(final JSONObject info, final AppStore store) {
        try {
            JSONArray names = info.toJSONArray(info.names());
            for (int i = 0; i < names.length(); i++) {
                // optString turns numbers and other non-string values into their text, so numeric
                // audit numbers reach the digit checks below.
                String value = names.optString(i, "");
                // A newline marks the multi-line booking text in the layout buildBookingInfo
                // writes.
                if (value.contains("\n")) {
                    bookingInfo = value;
                } else if (value.contains("@") && !value.contains("\n")) {
                    if (AppUtils.isValidEmail(value)) {
                        emailAddress = value;
                    } else {
                        bookingDateTime = value;
                    }
                } else if (value.contains("http")) {
                    imgUrl = value;
                } else {
                    // Remaining values are parsed as a long; a non-number logs a stack trace and
                    // keeps numVal at 0, which skips the digit-count checks.
                    long numVal = 0;
                    try {
                    numVal = Long.parseLong(value);
                    } catch (NumberFormatException error) {
                        error.printStackTrace();
                    }
                    if (numVal > 0){
                        // Sorted by the digit count of the positive number: exactly 14 digits
                        // gives showDateTime, 6 to 13 gives audit, so 482913 becomes audit.
                        // Leading zeros are dropped, since the count and the stored text come from
                        // String.valueOf of the parsed long.
                        if (String.valueOf(numVal).length() == 14) {
                            showDateTime = String.valueOf(numVal);
                            continue;
                        } else if ((String.valueOf(numVal).length() >= 6) && (String.valueOf(numVal).length() < 14)) {
                            audit = String.valueOf(numVal);
                            continue;
                        }
                            }
                            // Values not matched above, such as short numbers, numbers of 15 or
                            // more digits and words, become altRef when every character is a
                            // letter or digit; an empty string also passes because there is no
                            // character to reject.
                            if (isAlphanumeric(value)) {
                        altRef = value;
                        continue;
                    }

                }

            }
            // Explicit keys win over the shape-based guesses; each opt call keeps the guessed
            // value as its default when the key is missing.
            altRef = info.optString("AltRef", altRef);
            runningTime = info.optInt("RunningTime", runningTime);
            pointsEarned = info.optInt("PointsEarned", pointsEarned);
            // Runs before the Seats lookup so a Seats key, when present, replaces the seats line
            // taken from bookingInfo.
            splitBookingInfo(store);
            seats = info.optString("Seats", seats);
        } catch (Exception error) {
            Log.e("BOOKING ERROR", error.getLocalizedMessage());
        }
    }

    /**
     * Copies ShowInfo fields across as mapped here; hallName, emailAddress and customerName become
     * empty strings, so sendBookingEmail sends nothing for such a booking and addToCalendar can
     * call equals on hallName.
     */
    public Booking(ShowInfo details) {
        audit = details.getTitle();
        altRef = details.getTitle();
        imgUrl = details.getSubtitle();
        title = details.getVenueName();
        seats = details.getCode();
        hallName = "";
        siteName = details.getLink();
        showDateTime = details.getStartTime();
        runningTime = details.getCount();
        bookingDateTime = details.getEndTime();
        pointsEarned = details.getMaxCount();
        bookingInfo = details.getNotes();
        emailAddress = "";
        customerName = "";
    }

    /**
     * Builds a booking for a purchase just made from the chosen Film and Booking2 selection. The
     * image URL is the store's event image base plus the film code and .jpg, bookingDateTime is
     * the current time formatted by AppUtils, and seats and bookingInfo come from the two builders
     * below.
     */
    public Booking(String auditNumber, String alternateRef, int points, Film details, Booking2 selected, AppStore store, Context context){
        audit = auditNumber;
        altRef = alternateRef;
        imgUrl = store.getEventImageUrl() + details.getCode() + ".jpg";
        title = details.getTitle();
        seats = buildSeatsSummary(selected, context);
        siteName = store.getSiteName();
        hallName = selected.getHall();
        showDateTime = selected.getTime();
        // Default of 120 minutes, kept when the film's run time is empty; a non-empty run time is
        // parsed with 120 passed as the default.
        runningTime = 120;
        if(!details.getRunTime().equals("")) {
            runningTime = AppUtils.parseIntOrDefault(details.getRunTime(), 120);
        }
        bookingDateTime = AppUtils.formatDate(new Date(), true, store);
        pointsEarned = points;
        bookingInfo = buildBookingInfo(selected, details.getTitle(), points, store, context);
        emailAddress = selected.getEmail();
        customerName = selected.getName();
    }

    /**
     * Builds the seat line: ticketsTotal 3 with label A1,A2,A3 gives 3, the plural seats string,
     * then - A1,A2,A3. Any total below 2, including 0, prints the singular form with a literal 1,
     * and an empty label is replaced by the unallocated-seating string.
     */
    private static String buildSeatsSummary(Booking2 details, Context context) {
        String seatsText = "";
        if (details.ticketsTotal < 2) {
            seatsText += "1 " + context.getResources().getString(PatronLegacyResourceIds.seat);
        } else {
            seatsText += Integer.toString(details.ticketsTotal) + " " + context.getResources().getString(PatronLegacyResourceIds.seats);
        }
        seatsText += " - ";
        if (details.label.equals("")) {
            seatsText += context.getResources().getString(PatronLegacyResourceIds.unallocatedSeating);
        } else {
            seatsText += details.label;
        }
        return seatsText;
    }

    /**
     * Builds the multi-line text stored as bookingInfo. The first four lines are film name, site
     * name, formatted show time and hall, followed by a blank line; splitBookingInfo depends on
     * that order, so new lines belong after them. Later sections are separated by blank lines and
     * the text ends with a dashed separator.
     */
    private static String buildBookingInfo(Booking2 selected, String filmName, int points, AppStore store, Context context){
        String chargesSummary = "";
        String info = filmName + "\n";
        info += store.getSiteName() + "\n";
        info += AppUtils.formatDate(AppUtils.parseDateTime(selected.getTime()), true, store) + "\n";
        info += selected.getHall() + "\n\n";
        // The session name line appears only for a session index above -1.
        if (selected.getSessionIndex() > -1){
            info += selected.getSessionName() + "\n\n";
        }
        if (selected.label.equals("")) {
            info += context.getResources().getString(PatronLegacyResourceIds.unallocatedSeating) + "\n\n";
        } else {
            info += context.getResources().getString(PatronLegacyResourceIds.yourSeats) + ": " + selected.label + "\n\n";
        }
        // One line per selected ticket type, so a type named Adult with count 2 gives Adult x 2.
        for (TicketType2 type : selected.getSelectedTickets()){
            info += type.getName() + " x " + Integer.toString(type.getCount()) + "\n";
        }
        info += "\n";
        info += context.getResources().getString(PatronLegacyResourceIds.totalTickets) + " " + Integer.toString(selected.ticketCount) + "\n";
        info += context.getResources().getString(PatronLegacyResourceIds.totalSeats) + " " + Integer.toString(selected.ticketsTotal) + "\n";
        info += context.getResources().getString(PatronLegacyResourceIds.ticketCost) + " " + AppUtils.formatPrice(selected.ticketsPrice, store) + "\n";
        // The first charge is listed only when present and selected; getLabelWithPrice multiplies
        // a per-ticket charge by ticketCount, so a per-ticket price of 50 with 3 tickets is
        // formatted from 150.
        TicketType charge = selected.getFirstCharge();
        if (charge != null && charge.isSelected()) {
            chargesSummary = charge.getLabelWithPrice(store, selected.ticketCount);
            info += chargesSummary + "\n";
        }
        info += context.getResources().getString(PatronLegacyResourceIds.bookingFee) + " " + AppUtils.formatPrice(selected.fee, store) + "\n";
        info += context.getResources().getString(PatronLegacyResourceIds.totalCost) + " " + AppUtils.formatPrice(selected.total, store);
        // Passing -1 or lower for points leaves out the points line.
        if (points > -1){
            info += "\n\n" + context.getResources().getString(PatronLegacyResourceIds.pointsEarned) + " " + Integer.toString(points);
        }
        info += "\n\n- - - - -";
        return info;
    }

    /**
     * Accepts letters and digits from any script, since Character.isLetterOrDigit works on Unicode
     * categories; returns true for an empty string.
     */
    private static boolean isAlphanumeric(String text){
        char[] chars = text.toCharArray();
        for (char c : chars){
            if (!Character.isLetterOrDigit(c)){
                return false;
            }
        }
        return true;
    }

    /**
     * Reads fields back by position from the buildBookingInfo layout: title from the first line,
     * site from the second, hall from the fourth and seats from the sixth. Text with fewer than
     * six lines throws ArrayIndexOutOfBoundsException and a null bookingInfo a
     * NullPointerException; the JSON constructor catches both.
     */
    private void splitBookingInfo(AppStore settings){
        String[] chunks = bookingInfo.split("\n");
        title = chunks[0];
        siteName = chunks[1];
        Date theDate = AppUtils.parseDate(chunks[2], true, settings);
        hallName = chunks[3];
        seats = chunks[5];
    }

    public String getAltRef() {
        return altRef;
    }

    /**
     * Sends every field to the API as named parameters, but only when an email address is set,
     * with logListener and jsonCallback attached before startRequest.
     */
    public void sendBookingEmail(final AppStore settings){
        if ((emailAddress != null && !emailAddress.equals(""))){
            ApiRequest request = new ApiRequest(settings.getApiUrl(), 10000, settings);
            request.putParam("f", "sendBookingEmail");
            request.putParam("s", settings.getSiteCode());
            request.putParam("email", emailAddress);
            request.putParam("name", customerName);
            request.putParam("aud", audit);
            request.putParam("alt", altRef);
            request.putParam("img", imgUrl);
            request.putParam("seats", seats);
            request.putParam("tit", title);
            request.putParam("info", bookingInfo);
            request.putParam("hall", hallName);
            request.putParam("sitename", siteName);
            request.putParam("pts", Integer.toString(pointsEarned));
            request.putParam("show", showDateTime);
            request.putParam("run", Integer.toString(runningTime));
            // The current timestamp makes the parameters of each request differ.
            request.putParam("nocache", AppUtils.currentTimestamp());
            request.putParam("returnType", "json");
            // Device language code from the default Locale, such as en.
            request.putParam("lang", Locale.getDefault().getLanguage());
            request.setStatusListener(logListener);
            request.setResultListener(jsonCallback);
            request.startRequest();
        }
    }

    /**
     * Opens the calendar insert screen prefilled with this booking. The permission request on
     * Android M and later does not wait for the user's answer: the intent is built and started
     * straight after it either way.
     */
    public void addToCalendar(final AppStore settings, final Activity activity) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !AppUtils.hasCalendarPermission(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR}, 789);
        }
        AppUtils.logAnalyticsEvent("booking_list", "save_" + audit, settings);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, siteName);
        // Description joins hall, seats and reference with " - ", as in Screen 2 - 2 Seats - A1,A2
        // - 482913; the hall part is left out when empty, and the reference is altRef when the
        // store sets useAltRef, otherwise audit.
        String descriptionText = "";
        if (!hallName.equals("")) {
            descriptionText += hallName + " - ";
        }
        descriptionText += seats + " - ";
        if (settings.useAltRef) {
            descriptionText += altRef;
        } else {
            descriptionText += audit;
        }
        intent.putExtra(CalendarContract.Events.DESCRIPTION, descriptionText);
        intent.putExtra(CalendarContract.Events.HAS_ALARM, 1);
        // The event ends runningTime minutes after the parsed show time, so a 120-minute film
        // starting at 19:30 ends at 21:30.
        Calendar start = Calendar.getInstance();
        Date startDate = AppUtils.parseDateTime(showDateTime);
        start.setTime(startDate);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTimeInMillis());
        start.add(Calendar.MINUTE, runningTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, start.getTimeInMillis());
        // Checks for an activity to handle the event.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Opens the system chooser with a plain-text message: the localized prefix, then title @
     * siteName and the store's website.
     */
    public void shareBooking(final AppStore settings, final Context context) {
        AppUtils.logAnalyticsEvent("booking_list", "share_" + audit, settings);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(PatronLegacyResourceIds.shareBooking));
        String shareBody = context.getResources().getString(PatronLegacyResourceIds.iveBookedTicketsFor);
        shareBody += " " + title + " @ " + siteName + " " + settings.getSiteWebsite();
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(PatronLegacyResourceIds.shareBooking)));
    }

    public String getAudit() {
        return audit;
    }

    /**
     * Builds a two-part label: site name, plus " - " and the hall when set, then seats on a new
     * line when set; site X, hall Screen 1 and seats 2 Seats - A1 give X - Screen 1 with 2 Seats -
     * A1 on the next line.
     */
    public String getVenueSummary() {
        String seatsLabel = siteName;
        if (hallName != null && !hallName.equals("")) {
            seatsLabel += " - " + hallName;
        }
        if (seats != null && !seats.equals("")) {
            seatsLabel += "\n" + seats;
        }
        return seatsLabel;
    }

    /**
     * Puts a fixed two-character prefix before audit and left-pads audit with zeros to a total of
     * 12 characters, so audit 12345 gives the prefix, 00000, then 12345. An audit that already
     * makes 12 or more characters with the prefix is kept as is.
     */
    public String getReference() {
        String auditRef = "9O";
        auditRef += audit;
        if (auditRef.length() < 12) {
            int spaces = 12 - auditRef.length();
            auditRef = "9O";
            for (int s = 0; s < spaces; s++) {
                auditRef += "0";
            }
            auditRef += audit;
        }
        return auditRef;
    }

    public String getBookingDateTime() {
        return bookingDateTime;
    }

    public String getBookingInfo() {
        return bookingInfo;
    }

    public String getHallName() {
        return hallName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getPointsEarned() {
        return pointsEarned;
    }

    public String getSeats() {
        return seats;
    }

    public String getShowDateTime() {
        return showDateTime;
    }

    public String getTitle() {
        return title;
    }


}
