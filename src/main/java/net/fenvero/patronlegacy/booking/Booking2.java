/*
 * Holds one bookable session and its checkout state. The constructor reads the listing JSON and
 * picks a special-session name from lookup indexes on AppStore. parseBookingData then loads fee
 * settings, charges and ticket types grouped by seat code. parseSeatData and parseSeatMap record
 * the seat hold and map. The UI sets selectedGroup and ticket counts, then updateSelectedGroup and
 * recalculateTotals derive the running totals in that order. validate copies form values into
 * private contact and card fields for the request builders, and releaseSeats or reset drop the
 * totals and seat hold.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.CardField;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.RatingData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields fall into listing data from the constructor, settings from parseBookingData, running
 * totals, the seat hold and copied contact or card details.
 */
public class Booking2 {
    private String code;
    private String time;
    /**
     * Inverse of the listing's soldOut flag, so an absent flag counts as available.
     */
    private Boolean available;
    private String hall;
    private Boolean hallAccessible;
    private Boolean threeD;
    private String redirect;
    private Boolean reserved;
    /**
     * Read as a percentage of ticketsPrice when bookingFeeAsPerc is true, otherwise as an amount
     * per seat.
     */
    private int bookingFee;
    /**
     * Upper bound applied in recalculateTotals; at its default 0 any positive computed fee is
     * clamped to 0.
     */
    private int bookingFeeCap;
    private Boolean bookingFeeAsPerc;
    private Boolean neverApplyBookingFee;
    private Boolean omitBookingFeeForLoyalty;
    /**
     * Only ever set to true, once any parsed ticket carries scheme codes.
     */
    private Boolean hasRestrictions;
    private int maxTickets;
    private String ticketMessage;
    private String agreeTerms;
    private String ratingTerms;
    private String ratingWarning;
    private List<TicketType> charges;
    /**
     * One SeatRow per run of equal seat codes, in seat-description order.
     */
    private List<SeatRow> ticketGroups;
    private String sessionName;
    /**
     * Stays -1 with an empty sessionName when no special session matched.
     */
    private int sessionIndex;
    /**
     * Must equal a SeatRow name for updateSelectedGroup and getSelectedTickets to see any tickets.
     */
    public String selectedGroup;
    public int ticketCount;
    /**
     * Counts seats, not tickets: each ticket's count times its seat quantity.
     */
    public int ticketsTotal;
    public int ticketsPrice;
    public int total;
    public int fee;
    public List<InputField> formFields;
    /**
     * Seat-hold handle from parseSeatData; while empty, releaseSeats sends nothing.
     */
    private String handle;
    private String seatMap;
    private String planCode;
    private String[] mySeats;
    public String label;
    /**
     * Set by parseBookingData; resetTotals returns its negation.
     */
    private Boolean loaded;

    /**
     * Contact and card values copied from formFields by validate and sent by addContactParams.
     */
    private String email;
    private String name;
    private String loyalty;
    private String telephone;
    private String cardNumber;
    private String cardType;
    private String cvv;
    private String expDate;
    private String startDate;
    private String issueNo;

    /**
     * Listeners for the release request: status text goes to standard output and the parsed result
     * is ignored.
     */
    private ApiRequest.StatusListener progressWriter;
    private ApiRequest.ResultListener responseCallback;

    public Booking2(JSONObject book, Film film, AppStore appStore) {
        sessionName = "";
        sessionIndex = -1;
        loaded = false;
        reserved = false;
        bookingFee = 0;
        bookingFeeCap = 0;
        bookingFeeAsPerc = false;
        neverApplyBookingFee = false;
        omitBookingFeeForLoyalty = false;
        hasRestrictions = false;
        maxTickets = 10;
        ticketMessage = "";
        agreeTerms = "";
        ratingTerms = "";
        ratingWarning = "";
        charges = new ArrayList<TicketType>();
        selectedGroup = "";
        ticketCount = 0;
        ticketsTotal = 0;
        ticketsPrice = 0;
        total = 0;
        fee = 0;
        handle = "";
        seatMap = "";
        planCode = "";
        mySeats = new String[0];
        label = "";

        email = "";
        name = "";
        loyalty = "";
        telephone = "";
        cardNumber = "";
        cardType = "";
        cvv = "";
        expDate = "";
        startDate = "";
        issueNo = "";

        progressWriter = new ApiRequest.StatusListener() {
            @Override
            public void onStatus(String string, Boolean isError) {
                System.out.print(string);
            }
        };

        responseCallback = new ApiRequest.ResultListener() {
            @Override
            public void onParsed(JSONObject result) {

            }
        };

        // Every listing key is optional; missing text becomes "" and missing flags false.
        code = BookingParser.optText(book, "code", "");

        time = BookingParser.optText(book, "time", "");

        available = !BookingParser.optFlag(book, "soldOut", false);

        hall = BookingParser.optText(book, "hall", "");
        // Both sides are lowercased with the default locale, so hall names match regardless of
        // case.
        hallAccessible = containsIgnoreCase(appStore.accessibleHalls, hall.toLowerCase(Locale.getDefault()));

        threeD = film.isThreeD();

        redirect = BookingParser.optText(book, "redirect", "");

        // Priority order is subtitled flag, then performance type, then price card, then the
        // film's feature type. A subtitled listing with subtitledIndex -1 gets no session and does
        // not fall back to the other lookups.
        if (BookingParser.optFlag(book, "subtitled", false)) {
            if (appStore.subtitledIndex > -1) {
                sessionName = appStore.specials.get(appStore.subtitledIndex).getName();
                sessionIndex = appStore.subtitledIndex;
            }
        } else {
            // A "+" in the value becomes a space before lookup, so "Parent+Baby" is looked up as
            // "Parent Baby".
            String perf = BookingParser.optText(book, "performanceType", "").replace("+", " ");
            if (appStore.performanceTypeIndexes.containsKey(perf)) {
                int index = appStore.performanceTypeIndexes.get(perf);
                sessionName = appStore.specials.get(index).getName();
                sessionIndex = index;
            } else {
                String priceCard = BookingParser.optText(book, "priceCard", "").replace("+", " ");
                if (appStore.priceCardIndexes.containsKey(priceCard)) {
                    int index = appStore.priceCardIndexes.get(priceCard);
                    sessionName = appStore.specials.get(index).getName();
                    sessionIndex = index;
                } else {
                    if (appStore.featureTypeIndexes.containsKey(film.getFeatureType())) {
                        int index = appStore.featureTypeIndexes.get(film.getFeatureType());
                        sessionName = appStore.specials.get(index).getName();
                        sessionIndex = index;
                    }
                }
            }
        }

        // Left empty here; parseBookingData fills ticketGroups and initFormFields fills
        // formFields.
        ticketGroups = new ArrayList<SeatRow>();
        formFields = new ArrayList<InputField>();
    }

    public void parseBookingData(JSONObject result) {
        // Overwrites the fee and terms settings with the booking response, keeping the same
        // defaults as the constructor when keys are absent.
        reserved = BookingParser.optFlag(result, "reserved", false);

        bookingFee = BookingParser.optInt(result, "bookingFee", 0);

        bookingFeeCap = BookingParser.optInt(result, "bookingFeeCap", 0);

        bookingFeeAsPerc = BookingParser.optFlag(result, "bookingFeeAsPerc", false);

        neverApplyBookingFee = BookingParser.optFlag(result, "neverApplyBookingFee", false);

        omitBookingFeeForLoyalty = BookingParser.optFlag(result, "omitBookingFeeForLoyalty", false);

        maxTickets = BookingParser.optInt(result, "maxTickets", 10);

        ticketMessage = BookingParser.optText(result, "ticketMessage", "");

        agreeTerms = BookingParser.optText(result, "agreeTerms", "");

        ratingTerms = BookingParser.optText(result, "ratingTerms", "");
        ratingWarning = BookingParser.optText(result, "ratingWarning", "");

        // Replaced rather than appended; a null array or non-object entries are skipped.
        charges = new ArrayList<TicketType>();
        JSONArray chargesArray = BookingParser.optNestedArray(result, "charges", "charge");
        if (chargesArray != null) {
            for (int i = 0; i < chargesArray.length(); i++) {
                JSONObject chargeObject = chargesArray.optJSONObject(i);
                if (chargeObject != null) {
                    charges.add(new TicketType(chargeObject));
                }
            }
        }

        List<TicketType2> ticketList = new ArrayList<TicketType2>();
        JSONArray ticketsArray = BookingParser.optNestedArray(result, "tickets", "ticket");
        if (ticketsArray != null) {
            for (int i = 0; i < ticketsArray.length(); i++) {
                JSONObject ticketObject = ticketsArray.optJSONObject(i);
                if (ticketObject != null) {
                    TicketType2 ticketType = new TicketType2(ticketObject);
                    // A ticket with any scheme codes is loyalty-restricted; validate checks these
                    // codes later.
                    if (ticketType.getSchemeCodes().length > 0) {
                        hasRestrictions = true;
                    }
                    ticketList.add(ticketType);
                }
            }
        }

        // Grouping below opens a new group whenever a ticket's seat code differs from the previous
        // one. It depends on this sort placing tickets of one seat code together; codes ordered A,
        // B, A would give three groups.
        Collections.sort(ticketList, new Comparator<TicketType2>() {
            @Override
            public int compare(TicketType2 ticket, TicketType2 ticket2) {
                return ticket.getSeatDescription().compareTo(ticket2.getSeatDescription());
            }
        });

        // Index of the group most recently added, so each ticket joins the group opened for its
        // seat code.
        int groupIndex = -1;
        String seatCode = "";
        for (TicketType2 ticket : ticketList) {
            if (!ticket.getSeatCode().equals(seatCode)) {
                addTicketGroup(ticket.getSeatCode(), ticket.getSeatDescription());
                groupIndex += 1;
                seatCode = ticket.getSeatCode();
            }
            ticketGroups.get(groupIndex).addSeat(ticket);
        }
        loaded = true;
    }

    /**
     * Only the array entries are lowercased here, so callers pass an already lowercased compare
     * value.
     */
    private static Boolean containsIgnoreCase(String[] array, String compare) {
        for (String str : array) {
            if (str.toLowerCase(Locale.getDefault()).equals(compare)) {
                return true;
            }
        }
        return false;
    }

    public int getSessionIndex() {
        return sessionIndex;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTicketMessage() {
        return ticketMessage;
    }

    public String getTime() {
        return time;
    }

    public Boolean requiresAcknowledgement() {
        // True when there are extra charges, agree terms, or rating terms or warning to show.
        return hasCharges() || hasAgreeTerms() || hasRatingInfo();
    }


    /**
     * Clears totals and every ticket's count across all groups. Returns true while booking data
     * has not been parsed.
     */
    public Boolean resetTotals() {
        selectedGroup = "";
        ticketCount = 0;
        ticketsTotal = 0;
        ticketsPrice = 0;
        total = 0;
        fee = 0;
        resetTickets();
        return !loaded;
    }

    /**
     * Recomputes ticketCount, ticketsTotal and ticketsPrice from the selected group's counts,
     * leaving fee alone. If no group matches, the old values stay. Example: count 2, seat quantity
     * 2, price 750 gives ticketCount 2, ticketsTotal 4, ticketsPrice 1500.
     */
    public void updateSelectedGroup() {
        for (SeatRow ticketGroup : ticketGroups) {
            if (selectedGroup.equals(ticketGroup.getName())) {
                ticketCount = 0;
                ticketsPrice = 0;
                total = 0;
                ticketsTotal = 0;
                for (TicketType2 ticket : ticketGroup.getSeats()) {
                    ticketCount += ticket.getCount();
                    ticketsTotal += ticket.getCount() * ticket.getSeatQuantity();
                    ticketsPrice += ticket.getCount() * ticket.getPrice();
                }
                break;
            }
        }
    }

    public String getRatingWarning() {
        return ratingWarning;
    }

    /**
     * Returns the first invalid field's message, or "" when fields pass the loyalty check. Valid
     * non-empty fields are copied (and saved when saveDetails is true) before the loyalty check,
     * so they are stored even when an error is returned.
     */
    public String validate(Boolean saveDetails, AppStore appStore, Context context) {
        String errorMessage = "";
        for (InputField field : formFields) {
            if (!field.isValid()) {
                return field.getErrorMessage();
            } else {
                if (!field.getValue().equals("")) {
                    applyFormField(field, saveDetails, appStore.paymentCards, context);
                }
            }
        }
        // test loyalty
        List<TicketType2> allTickets = getSelectedTickets();
        // Checks each selected ticket's scheme codes. A match on loyaltyCode with resultEmpty set
        // clears the error, and break leaves only the inner loop. Example: codes X then L with
        // loyaltyCode L gives "". A later restricted ticket can set the error again, so the last
        // one checked decides.
        for (TicketType2 ticket : allTickets) {
            if (ticket.getSchemeCodes().length > 0) {
                for (String code : ticket.getSchemeCodes()) {
                    if (code.equals(appStore.loyaltyCode) && appStore.resultEmpty) {
                        errorMessage = "";
                        break;
                    } else {
                        errorMessage = context.getResources().getString(R.string.youMustHaveAValid).replace("#LOYALTYCARD#", appStore.loyaltyName);
                    }
                }
            }
        }

        return errorMessage;
    }

    private void resetTickets() {
        for (SeatRow ticketGroup : ticketGroups) {
            for (TicketType2 ticket : ticketGroup.getSeats()) {
                ticket.reset();
            }
        }
    }

    /**
     * handle, total and fee are appended as they are; only name, email and telephone are
     * Uri-encoded, and empty ones are left out. Card fields never appear here.
     */
    public String buildQueryString(AppStore appStore) {
        String queryStr = "s=" + appStore.getSiteCode();
        queryStr = queryStr + "&hdl=" + handle;
        queryStr = queryStr + "&tot=" + Integer.toString(total);
        queryStr = queryStr + "&fee=" + Integer.toString(fee);
        for (InputField field : formFields) {
            if (!field.getValue().isEmpty()) {
                switch (field.getType()) {
                    case Name:
                        queryStr = queryStr + "&name=" + Uri.encode(field.getValue());
                        break;
                    case Email:
                        queryStr = queryStr + "&email=" + Uri.encode(field.getValue());
                        break;
                    case Telephone:
                        queryStr = queryStr + "&telephone=" + Uri.encode(field.getValue());
                        break;
                }
            }
        }
        return queryStr;
    }

    /**
     * Unlike applyFormField, this saves empty values too, overwriting stored contact details with
     * "". Card fields are not stored.
     */
    public void saveSettings(Context context) {
        for (InputField field : formFields) {
            switch (field.getType()) {
                case Email:
                    saveSetting(field.getValue(), "settingEmail", context);
                    break;
                case Telephone:
                    saveSetting(field.getValue(), "settingTelephone", context);
                    break;
                case Name:
                    saveSetting(field.getValue(), "settingName", context);
                    break;
                case Loyalty:
                    saveSetting(field.getValue(), "settingLoyalty", context);
                    break;
            }
        }
    }

    public String getRatingTerms() {
        return ratingTerms;
    }

    public String buildBookingFeeText(AppStore appStore, Context context) {
        // Fills the #BOOKINGFEESTR# placeholder with the formatted fee, then adds a blank line and
        // the maximum-tickets sentence.
        return appStore.termsCopy.replace("#BOOKINGFEESTR#", AppUtils.formatPrice(bookingFee, appStore)) + "\n\n" + context.getResources().getString(R.string.bookMaxOfStart) + " " + Integer.toString(maxTickets) + " " + context.getResources().getString(R.string.bookMaxOfEnd);
    }

    /**
     * The handle is copied to appStore.releaseHandle first because clearPayment empties it, and
     * the request reads the copy. The response goes to responseCallback, which ignores it.
     */
    public void releaseSeats(AppStore appStore) {
        if (!handle.equals("")) {
            appStore.releaseHandle = handle;
            resetTotals();
            clearPayment();

            ApiRequest apiRequest = new ApiRequest(appStore.getApiUrl(), 10000, appStore);
            apiRequest.putParam("s", appStore.getSiteCode());
            apiRequest.putParam("hdl", appStore.releaseHandle);
            apiRequest.putParam("f", "release");
            apiRequest.putParam("returnType", "json");
            apiRequest.setStatusListener(progressWriter);
            apiRequest.setResultListener(responseCallback);
            apiRequest.startRequest();
        }
    }

    private boolean hasCharges() {
        return charges.size() > 0;
    }

    /**
     * Adds selected charges on top of total, so it must run after total is set. A per-ticket
     * charge of 50 with ticketCount 3 adds 150; otherwise the price is added once.
     */
    private void applyChargesToTotal() {
        if (charges.size() > 0) {
            for (TicketType ticket : charges) {
                if (ticket.isSelected()) {
                    if (ticket.getPerTicket()) {
                        total += (ticket.getPrice() * ticketCount);
                    } else {
                        total += ticket.getPrice();
                    }
                }
            }
        }
    }

    public void parseSeatData(JSONObject result) {
        handle = BookingParser.optText(result, "handle", "");
        seatMap = BookingParser.optText(result, "seatMap", "");
        planCode = BookingParser.optText(result, "planCode", "");
        // Splitting an empty string gives a one-element array holding "", not an empty array.
        mySeats = BookingParser.optText(result, "mySeats", "").split(",");
    }

    /**
     * Clears only the seat-hold fields; contact and card values stay.
     */
    private void clearPayment() {
        handle = "";
        seatMap = "";
        mySeats = new String[0];
        planCode = "";
    }

    private void addTicketGroup(String name, String description) {
        ticketGroups.add(new SeatRow(name, description));
    }

    /**
     * Writes to the private "Prefs" file; apply() commits the edit in the background.
     */
    private void saveSetting(String value, String key, Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Laser, Maestro and Amex prefixes count only when allowed, while Mastercard and Visa are
     * always checked. The first prefix match wins, so this order decides overlapping prefixes.
     * Returns "" when nothing matches.
     */
    private String detectCardBrand(String cardNo, BookingOptions cards) {
        if (cards.laserAllowed) {
            for (String pt : cards.laserPrefixes) {
                if (cardNo.startsWith(pt)) {
                    return "LASER";
                }
            }
        }
        if (cards.maestroAllowed) {
            for (String pt : cards.maestroPrefixes) {
                if (cardNo.startsWith(pt)) {
                    return "MAESTRO";
                }
            }
        }
        if (cards.amexAllowed) {
            for (String pt : cards.amexPrefixes) {
                if (cardNo.startsWith(pt)) {
                    return "AMEX";
                }
            }
        }
        for (String pt : cards.mastercardPrefixes) {
            if (cardNo.startsWith(pt)) {
                return "MASTERCARD";
            }
        }
        for (String pt : cards.visaPrefixes) {
            if (cardNo.startsWith(pt)) {
                return "VISA";
            }
        }

        return "";
    }

    /**
     * Seats here are "/"-separated, unlike the comma list in parseSeatData; handle and planCode
     * are kept.
     */
    public void parseSeatMap(JSONObject result, String seats) {
        seatMap = BookingParser.optText(result, "seatMap", "");
        mySeats = seats.split("/");
    }

    /**
     * Only contact fields are saved to preferences; card values stay in memory. Dates join the
     * primary and secondary values, such as "08" and "27" giving "0827".
     */
    private void applyFormField(InputField field, Boolean saveDetails, BookingOptions cards, Context context) {
        switch (field.getType()) {
            case Name:
                name = field.getValue();
                if (saveDetails) {
                    saveSetting(field.getValue(), "settingName", context);
                }
                break;
            case Email:
                email = field.getValue();
                if (saveDetails) {
                    saveSetting(field.getValue(), "settingEmail", context);
                }
                break;
            case Telephone:
                telephone = field.getValue();
                if (saveDetails) {
                    saveSetting(field.getValue(), "settingTelephone", context);
                }
                break;
            case Loyalty:
                loyalty = field.getValue();
                if (saveDetails) {
                    saveSetting(field.getValue(), "settingLoyalty", context);
                }
                break;
            case CardNumber:
                cardNumber = field.getValue();
                cardType = detectCardBrand(field.getValue(), cards);
                break;
            case CVV:
                cvv = field.getValue();
                break;
            case ExpDate:
                expDate = field.getValue() + field.getSecondaryValue();
                break;
            case StartDate:
                startDate = field.getValue() + field.getSecondaryValue();
                break;
            case IssueNo:
                issueNo = field.getValue();
                break;
        }
    }

    /**
     * Returns the first field of that type, or "" when none exists, so getEmail and getName read
     * the live form rather than the copied fields.
     */
    private String findFieldValue(CardField fieldType) {
        if ((formFields != null) && (formFields.size() > 0)) {
            for (InputField field : formFields) {
                if (field.getType() == fieldType) {
                    return field.getValue();
                }
            }
        }
        return "";
    }

    public String getEmail() {
        return findFieldValue(CardField.Email);
    }

    public String getName() {
        return findFieldValue(CardField.Name);
    }

    public boolean hasRatingInfo() {
        return !ratingTerms.equals("") || !ratingWarning.equals("");
    }

    public boolean hasAgreeTerms() {
        return !agreeTerms.equals("");
    }

    public String getAgreeTerms() {
        return agreeTerms;
    }

    public void reset() {
        resetTotals();
        clearPayment();
    }

    /**
     * Contact and card parameters come from appStore.selectedPerformance, not from this object.
     * Only the first charge is sent. "tix" lists each selected ticket as code,seatCode,seats
     * joined by "/", for example "AD,STD,2/CH,STD,1".
     */
    public void addPaymentParams(String authCode, String payRef, ApiRequest apiRequest, AppStore appStore) {
        apiRequest.putParam("s", appStore.getSiteCode());
        apiRequest.putParam("p", this.code);
        apiRequest.putParam("hdl", this.handle);
        apiRequest.putParam("authcode", authCode);
        apiRequest.putParam("payref", payRef);
        apiRequest.putParam("pay", Integer.toString(this.total));
        apiRequest.putParam("fee", Integer.toString(this.fee));
        apiRequest.putParam("subscribe", appStore.marketingStatus);
        appStore.selectedPerformance.addContactParams(apiRequest);
        if (charges.size() > 0 && getFirstCharge().isSelected()) {
            apiRequest.putParam("charges", getFirstCharge().getCodeWithQuantity(this.ticketCount));
        }
        String ticketPrintCode = "";
        Boolean concatenate = false;
        for (TicketType2 ticket : getSelectedTickets()) {
            if (concatenate) {
                ticketPrintCode = ticketPrintCode + "/";
            }
            int thisQty = ticket.getCount() * ticket.getSeatQuantity();
            ticketPrintCode = ticketPrintCode + ticket.getTicketCode() + ","
                                              + ticket.getSeatCode() + ","
                                              + Integer.toString(thisQty);
            concatenate = true;
        }
        apiRequest.putParam("tix", ticketPrintCode);
        apiRequest.putParam("nofee", RatingData.toFlag(neverApplyBookingFee || omitBookingFeeForLoyalty));
        apiRequest.putParam("platform", RatingData.toCode(appStore.isAmazonBuild()));
    }

    public void addContactParams(ApiRequest apiRequest) {
        apiRequest.putParam("email", email);
        apiRequest.putParam("name", name);
        apiRequest.putParam("loy", loyalty);
        apiRequest.putParam("tel", telephone);
        apiRequest.putParam("cc", cardNumber);
        apiRequest.putParam("ct", cardType);
        apiRequest.putParam("cvv", cvv);
        apiRequest.putParam("ex", expDate);
        apiRequest.putParam("st", startDate);
        apiRequest.putParam("iss", issueNo);
    }

    /**
     * Same parameters as addPaymentParams without authcode and payref.
     */
    public void addOrderParams(ApiRequest apiRequest, AppStore appStore) {
        apiRequest.putParam("s", appStore.getSiteCode());
        apiRequest.putParam("p", this.code);
        apiRequest.putParam("hdl", this.handle);
        apiRequest.putParam("pay", Integer.toString(this.total));
        apiRequest.putParam("fee", Integer.toString(this.fee));
        apiRequest.putParam("subscribe", appStore.marketingStatus);
        appStore.selectedPerformance.addContactParams(apiRequest);
        if (charges.size() > 0 && getFirstCharge().isSelected()) {
            apiRequest.putParam("charges", getFirstCharge().getCodeWithQuantity(this.ticketCount));
        }
        String ticketPrintCode = "";
        Boolean concatenate = false;
        for (TicketType2 ticket : getSelectedTickets()) {
            if (concatenate) {
                ticketPrintCode = ticketPrintCode + "/";
            }
            int thisQty = ticket.getCount() * ticket.getSeatQuantity();
            ticketPrintCode = ticketPrintCode + ticket.getTicketCode() + ","
                    + ticket.getSeatCode() + ","
                    + Integer.toString(thisQty);
            concatenate = true;
        }
        apiRequest.putParam("tix", ticketPrintCode);
        apiRequest.putParam("nofee", RatingData.toFlag(neverApplyBookingFee || omitBookingFeeForLoyalty));
        apiRequest.putParam("platform", RatingData.toCode(appStore.isAmazonBuild()));
    }

    /**
     * Field order matters because validate walks it and stops at the first invalid field.
     * Telephone is required for redirect bookings. Card fields are added only when payment is not
     * redirected, with a start date for uk and ie and an issue number when Maestro is allowed.
     */
    public void initFormFields(AppStore appStore, Context context) {
        formFields = new ArrayList<InputField>();
        formFields.add(new InputField(CardField.Name, appStore, "", context));
        formFields.add(new InputField(CardField.Email, appStore, "", context));
        InputField telephoneField = new InputField(CardField.Telephone, appStore, "", context);
        if (appStore.requireTelephone || appStore.useRedirect) {
            telephoneField.markRequired();
        }
        formFields.add(telephoneField);
        if (appStore.loyaltyEnabled) {
            formFields.add(new InputField(CardField.Loyalty, appStore, "", context));
        }
        if (!appStore.useRedirect) {
            formFields.add(new InputField(CardField.CardNumber, appStore, context.getResources().getString(R.string.acceptedCards) + " " + appStore.paymentCards.acceptedCards, context));
            if (appStore.countryCode.equals("uk") || appStore.countryCode.equals("ie")) {
                formFields.add(new InputField(CardField.StartDate, appStore, "", context));
            }
            formFields.add(new InputField(CardField.ExpDate, appStore, "", context));
            if (appStore.paymentCards != null) {
                if (appStore.paymentCards.maestroAllowed) {
                    formFields.add(new InputField(CardField.IssueNo, appStore, "", context));
                }
            }
            formFields.add(new InputField(CardField.CVV, appStore, "", context));
        }
    }

    // First entry of mySeats as a number, or -1 when there are no seats
    public int getFirstSeatNumber() {
        if (mySeats.length > 0) {
            return AppUtils.parseIntOrDefault(mySeats[0], -1);
        }
        return -1;
    }

    public Boolean getAvailable() {
        return available;
    }

    public String getHandle() {
        return handle;
    }

    public String getCode() {
        return code;
    }

    /**
     * Builds a new list of the selected group's tickets with a positive count, or an empty list
     * when no group matches.
     */
    public List<TicketType2> getSelectedTickets() {
        for (SeatRow ticketGroup : ticketGroups) {
            if (selectedGroup.equals(ticketGroup.getName())) {
                List<TicketType2> selectedTickets = new ArrayList<TicketType2>();
                for (TicketType2 ticket : ticketGroup.getSeats()) {
                    if (ticket.getCount() > 0) {
                        selectedTickets.add(ticket);
                    }
                }
                return selectedTickets;
            }
        }
        return new ArrayList<TicketType2>();
    }

    /**
     * Null when there are no charges, so callers check charges.size() first.
     */
    public TicketType getFirstCharge() {
        if (charges.size() > 0) {
            return charges.get(0);
        } else {
            return null;
        }
    }

    public String getHall() {
        return hall;
    }

    public Boolean getHasRestrictions() {
        return hasRestrictions;
    }

    public Boolean getThreeD() {
        return threeD;
    }

    public Boolean getHallAccessible() {
        return hallAccessible;
    }

    public int getMaxTickets() {
        return maxTickets;
    }

    /**
     * Returns the internal array itself.
     */
    public String[] getMySeats() {
        return mySeats;
    }

    public Boolean getOmitBookingFeeForLoyalty() {
        return omitBookingFeeForLoyalty;
    }

    public String getRedirect() {
        return redirect;
    }

    public Boolean getReserved() {
        return reserved;
    }

    public String getSeatMap() {
        return seatMap;
    }

    public String getPlanCode() {
        return planCode;
    }

    /**
     * Returns the live list, so changes by callers affect the totals.
     */
    public List<SeatRow> getTicketGroups() {
        return ticketGroups;
    }

    /**
     * Expects ticketsPrice and ticketCount from updateSelectedGroup. The fee is skipped when
     * neverApplyBookingFee is set, or when both the loyalty override and omitBookingFeeForLoyalty
     * are set.
     */
    public void recalculateTotals(Boolean loyaltyOverrodeFee) {
        int calculateFee = 0;
        if (!neverApplyBookingFee && (!loyaltyOverrodeFee  || !omitBookingFeeForLoyalty)) {
            if (bookingFeeAsPerc) {
                // Floors the percentage: ticketsPrice 1500 and bookingFee 10 give 150.
                calculateFee = (int) Math.round(Math.floor((double) ticketsPrice / 100 * bookingFee));
            } else {
                // Sums over every group, not just the selected one, charging bookingFee per seat
                // unless a ticket opts out. bookingFee 75 with two single-seat tickets gives 150.
                for (SeatRow section : ticketGroups) {
                    for (TicketType2 ticket : section.getSeats()) {
                        if (!ticket.isNeverApplyBookingFee()) {
                            calculateFee += (bookingFee * (ticket.getCount() * ticket.getSeatQuantity()));
                        }
                    }
                }
            }
        }

        // With a cap of 200 the 150 stays; with a cap of 0 it becomes 0.
        if (calculateFee > bookingFeeCap) {
            fee = bookingFeeCap;
        } else {
            fee = calculateFee;
        }

        total = (ticketsPrice + fee);
        applyChargesToTotal();
    }

}
