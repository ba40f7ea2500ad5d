/*
 * Turns JSON responses rooted at an "admitOne" object into state on AppStore: applyConfig loads
 * app, card and venue settings, applyEvents rebuilds showings and a date-sorted schedule, and
 * smaller methods handle marketing, single-event details and an update check. A list may arrive as
 * an array or, when it has one entry, as a bare object under a wrapper key, so optNestedArray and
 * optArray turn both forms into a JSONArray. The opt helpers treat a missing or empty value as the
 * default and pass text through decodeText. Both large loaders clear the relevant store lists
 * first and cache the raw response only after a full parse succeeds.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.EventType;

public class BookingParser {

    /**
     * Returns def unchanged, not decoded, when the key is missing or its value is empty; any other
     * value is cleaned by decodeText.
     */
    public static String optText(JSONObject json, String name, String def)
    {
        String res=json.optString(name,def);
        if(res.equals(""))
            return def;
        return decodeText(res);
    }

    /**
     * Only "1" is true. A missing key falls back to "0" and so yields false rather than def; def
     * comes back only when the key is present with an empty value. Example: {"loyalty":""} gives
     * def, {} gives false, and {"loyalty":"yes"} gives false.
     */
    public static Boolean optFlag(JSONObject json, String name, Boolean def)
    {
        String res=json.optString(name,"0");
        if(res.equals(""))
            return def;
        return res.equals("1");
    }


    /**
     * Returns false for empty input or any JSONException, and true once the store is filled and
     * the raw text cached. Global settings are assigned first, so if a JSONException comes
     * part-way through, fields already assigned keep their new values.
     */
    public static Boolean applyConfig(String data, AppStore store, Context context)
    {
        if(data.equals(""))
            return false;
        try {
            JSONObject objs=new JSONObject(data).getJSONObject("admitOne");
            store.threeDeeInfo = BookingParser.optText(objs, "threedee", "");
            store.termsUrl = BookingParser.optText(objs, "termsAndCons", "");
            store.privacyPolicyUrl= BookingParser.optText(objs, "privacyPolicy", "");
            store.termsCopy = BookingParser.optText(objs, "termsCopy", "");
            store.loyaltyEnabled = BookingParser.optFlag(objs, "loyalty", false);
            store.loyaltyTickets=BookingParser.optInt(objs, "loyaltyTicketMax", 1);
            store.loyaltyLength=BookingParser.optInt(objs, "loyaltyNumberLength", 14);
            store.loyaltySecLength = BookingParser.optInt(objs, "loyaltyNumberSecLength", -1);
            store.requireTelephone=BookingParser.optFlag(objs, "requireTelephone", false);
            store.giftCards = BookingParser.optFlag(objs, "giftCards", false);
            store.minsBeforeStart = BookingParser.optDouble(objs, "minsBeforeStart", 0);
            store.movieIds = BookingParser.optText(objs, "movieids", "");
            store.eventHighlight = BookingParser.optText(objs, "eventHighlight", "");
            store.appAlert=BookingParser.optText(objs, "appAlert", "");
            store.paymentBackButton = BookingParser.optFlag(objs, "paymentBackButton", false);
            // Visa and Mastercard are always listed; each optional brand is appended only when its
            // flag is "1", and a full stop closes the text. Example: with Amex and Maestro enabled
            // the result is "Visa, Mastercard, Amex, Maestro.".
            BookingOptions cards=new BookingOptions();
            cards.mastercardPrefixes=BookingParser.optStringArray(objs, "mcprefix");
            cards.visaPrefixes=BookingParser.optStringArray(objs, "visaprefix");
            cards.acceptedCards="Visa, Mastercard";
            if(BookingParser.optFlag(objs, "amexAllowed", false))
            {
                cards.amexAllowed=true;
                cards.acceptedCards+=", Amex";
                cards.amexPrefixes=BookingParser.optStringArray(objs, "amexprefix");
            }
            if(BookingParser.optFlag(objs, "laserAllowed", false))
            {
                cards.laserAllowed=true;
                cards.acceptedCards+=", Laser";
                cards.laserPrefixes=BookingParser.optStringArray(objs, "laserprefix");
            }
            if(BookingParser.optFlag(objs, "maestroAllowed", false))
            {
                cards.maestroAllowed=true;
                cards.acceptedCards+=", Maestro";
                cards.maestroPrefixes=BookingParser.optStringArray(objs, "mastroprefix");
            }
            cards.acceptedCards=cards.acceptedCards+".";

            store.paymentCards=cards;

            // Called after the global fields are set and before any addCinema or addSpecial call
            // in the site loop.
            store.resetLists();

            JSONArray sites=BookingParser.optNestedArray(objs, "sites", "site");
            if(sites!=null) {
                for (int i = 0; i < sites.length(); i++) {
                    JSONObject site = sites.optJSONObject(i);
                    if (site != null) {
                        Venue venue = new Venue(site);
                        // Only the venue whose code matches the store's site code supplies the
                        // per-site settings below; every venue, matching or not, is still added to
                        // the store.
                        if (venue.getCode().equals(store.getSiteCode())) {
                            store.bookingEnabled = venue.isBookingEnabled();
                            store.infoOnly = venue.isInfoOnly();
                            store.siteAlert=venue.getSiteAlert();

                            // Runs after the global termsCopy was set, so a non-empty override
                            // from the matching site replaces it.
                            String override=BookingParser.optText(site, "termsOverride", "");
                            if(!override.equals("")) {
                                store.termsCopy = override;
                            }

                            store.countryCode = BookingParser.optText(site, "countryCode", "").toLowerCase(Locale.ROOT);
                            store.setCurrency(BookingParser.optText(site, "currencyCode", ""));
                            // An empty value yields a one-element array holding an empty string,
                            // because String.split on "" returns [""].
                            store.accessibleHalls = BookingParser.optText(site, "accesibleHalls", "").replace("%2C", ",").replace("+", " ").split(",");
                            store.useBarcodes = BookingParser.optFlag(site, "useBarcodes", false);
                            store.preferQR = BookingParser.optFlag(site, "preferQR", false);
                            store.showEventCinema= BookingParser.optFlag(site, "eventCinema", false);
                            store.loyaltyName = BookingParser.optText(site, "loyaltyName", "Loyalty Card");
                            store.useAltRef=BookingParser.optFlag(site, "useAltRef", false);
                            store.sortShowcase = BookingParser.optFlag(site, "sortShowcase", false);
                            store.useRedirect = BookingParser.optFlag(site, "useRedirect", false);
                            store.allowLeavePayment = BookingParser.optFlag(site, "allowPaymentLeave", false);
                            store.paymentMessage=BookingParser.optText(site, "appPaymentMessage", "");

                            JSONArray siteSpecials=BookingParser.optNestedArray(site, "specials", "special");
                            if(siteSpecials!=null)
                            {
                                for(int spec=0;spec<siteSpecials.length();spec++)
                                {
                                    JSONObject sitespec=siteSpecials.optJSONObject(spec);
                                    if(sitespec!=null)
                                    {
                                        String filter= BookingParser.optText(sitespec,"filter","");
                                        // A substring test: a special is skipped when its filter
                                        // text contains the site code anywhere, and kept when the
                                        // filter is empty, provided the site code is not empty.
                                        // Example: site code "DEF" with filter "ABC,DEF" skips it,
                                        // while filter "" keeps it.
                                        if(!filter.contains(store.getSiteCode()))
                                            store.addSpecial(new PerformanceLink(sitespec, store));
                                    }
                                }
                            }
                            // When no site name is stored yet, the matching venue becomes the
                            // current cinema and the store updates itself from it.
                            if(store.getSiteName().equals(""))
                            {
                                store.currentCinema=venue;
                                store.updateSiteFromCinema(context);
                            }
                        }
                        store.addCinema(venue);
                    }
                }
            }

            // Reached only after parsing finishes, so a malformed response is never written to the
            // cache.
            store.saveCinemaCache(data, context);
            return true;
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Empty or malformed data throws JSONException at the first parse, which is printed and leaves
     * both marketing fields unchanged.
     */
    public static void applyMarketing(String data, AppStore store) {
        try {
            JSONObject objs = new JSONObject(data).getJSONObject("admitOne");
            int mark = BookingParser.optInt(objs, "showMarketing", 0);
            store.showMarketing = AppUtils.intToBoolean(mark);
            store.marketingMessage = BookingParser.optText(objs, "marketingText", "");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false for empty input or a JSONException, and true after showings, schedule days and
     * any loyalty data are applied and the raw text cached.
     */
    public static Boolean applyEvents(String data, AppStore store, Context context) {
        if(data.equals(""))
            return false;
        try {
            JSONObject objs = new JSONObject(data).getJSONObject("admitOne");

            store.clearShowingLists();

            List<DateGroup> groups=new ArrayList<>();

            JSONArray events = BookingParser.optNestedArray(objs, "events", "event");
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject evt = events.optJSONObject(i);
                    if (evt != null) {
                        // Each event becomes one Film. A Custom-type film is kept as customShowing
                        // instead of joining the showings list, so a later Custom event replaces
                        // an earlier one.
                        Film film = new Film(evt, store);
                        if (film.getType() == EventType.Custom)
                            store.customShowing=film;
                        else
                            store.addShowing(film);

                        JSONArray dates = BookingParser.optNestedArray(evt, "dates", "date");
                        if (dates != null) {
                            for (int y = 0; y < dates.length(); y++) {
                                JSONObject date = dates.optJSONObject(y);
                                if (date != null)
                                {
                                    // One DateGroup per date entry, so a film listed on three
                                    // dates contributes three groups.
                                    groups.add(new DateGroup(film, date, store));
                                }
                            }
                        }
                    }
                }
            }

            store.clearScheduleDays();



            // Groups are sorted by date key and then split into runs of equal keys, one DateBucket
            // per run; sorting puts equal keys next to each other. Example: keys B, A, B sort to
            // A, B, B and give two buckets, A with one group and B with two.
            if(groups.size()>0) {

                Collections.sort(groups, new Comparator<DateGroup>() {
                    @Override
                    public int compare(DateGroup o1, DateGroup o2) {
                        return o1.getDate().compareTo(o2.getDate());
                    }
                });

                // Seeded with the first key, so the first iteration never closes an empty bucket.
                DateBucket bucket = new DateBucket(groups.get(0).getDate());
                for(DateGroup m : groups)
                {
                    if(!bucket.getDateKey().equals(m.getDate()))
                    {
                        bucket.sortItems();
                        store.addScheduleDay(bucket);
                        bucket = new DateBucket(m.getDate());
                    }
                    bucket.addItem(m);
                }

                // The last open bucket is added after the loop, and indexes are computed only once
                // every day is in place.
                store.addScheduleDay(bucket);
                store.computeScheduleIndexes();

            }




            // Coming-soon entries are also Films, flagged before they are added, and sortShowings
            // runs after both sets are in the list.
            JSONArray comingObjs = BookingParser.optNestedArray(objs, "comingSoon", "event");
            if (comingObjs != null) {
                for (int i = 0; i < comingObjs.length(); i++) {
                    JSONObject comingObj = comingObjs.optJSONObject(i);
                    if (comingObj != null)
                    {
                        Film evt=new Film(comingObj, store);
                        evt.markComingSoon();
                        store.addShowing(evt);
                    }
                }
            }

            store.sortShowings();

            // Loyalty details are optional; when the customer object is present it is parsed into
            // the store and saved.
            JSONObject loyalty=objs.optJSONObject("customer");

            if(loyalty!=null)
            {
                store.parseResult(loyalty);
                store.saveLoyalty(context);
            }

            store.saveScheduleCache(data, context);
            return true;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // A single element arrives as an object rather than an array, so wrap it.
    private static JSONArray optArray(JSONObject obj, String objName)
    {
        JSONObject res=obj.optJSONObject(objName);
        if(res==null)
            return obj.optJSONArray(objName);
        JSONArray arr=new JSONArray();
        arr.put(res);
        return arr;
    }

    /**
     * Reads lists shaped like {"sites":{"site":[...]}} or {"sites":{"site":{...}}}. Returns null
     * when the wrapper object is missing or holds neither form.
     */
    public static JSONArray optNestedArray(JSONObject obj, String name, String samplename) {
        JSONObject sub = obj.optJSONObject(name);
        if (sub == null)
            return null;
        return optArray(sub, samplename);
    }


    /**
     * Missing or empty values give def; any other text goes to AppUtils.parseIntOrDefault together
     * with def. Example: with no "loyaltyTicketMax" key, applyConfig stores 1.
     */
    public static int optInt(JSONObject obj, String name, int def)
    {
        String res=obj.optString(name,"");
        if(res.equals(""))
            return def;
        return AppUtils.parseIntOrDefault(res,def);
    }

    /**
     * Same rule as optInt, using AppUtils.parseDoubleOrDefault.
     */
    public static double optDouble(JSONObject obj, String name, double def)
    {
        String res=obj.optString(name,"");
        if(res.equals(""))
            return def;
        return AppUtils.parseDoubleOrDefault(res,def);
    }

    private static String decodeText(String text)
    {
        // Order matters: "&amp;" becomes "&", each "<br/><br/>" pair becomes a newline, and every
        // other tag is removed, so a lone "<br/>" disappears. URL decoding then turns "+" into
        // spaces and %xx escapes into characters, and HTML entities are unescaped last. Example:
        // "Tom+&amp;+Jerry<br/><br/><b>Now</b>" ends as "Tom & Jerry", a newline, then "Now".
        String cleanedText = text.replace("&amp;", "&").replace("<br/><br/>","\n").replaceAll("<.*?>", "");
        try {
            // A stray "%" or another bad escape makes URLDecoder throw IllegalArgumentException;
            // the tag-stripped text is then kept undecoded and still goes through HTML unescaping.
            cleanedText = URLDecoder.decode(cleanedText, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException ueex)
        {

        }
        return StringEscapeUtils.unescapeHtml4(cleanedText);
    }

    /**
     * A missing key makes getString throw; that is printed and an empty array returned, the same
     * as for an empty value. "%2C" counts as a comma. Example: "51,52%2C53" gives
     * ["51","52","53"].
     */
    private static String[] optStringArray(JSONObject theObj, String theName)
    {
        try {
            String value= theObj.getString(theName);
            if(value.equals(""))
                return new String[]{};
            return value.replace("%2C",",").split(",");
        }
        catch(JSONException jex)
        {
            jex.printStackTrace();
        }
        return new String[]{};
    }

    public static String optAttribute(JSONObject src, String name, String def )
    {
        JSONObject info=src.optJSONObject("@attributes");
        if(info==null)
            return def;
        return BookingParser.optText(info,name,def);
    }

    public static Boolean isUpdateRequired(String body)
    {
        if(body.equals(""))
            return false;
        try {
            JSONObject operation = new JSONObject(body).getJSONObject("admitOne");
            JSONObject attributes=operation.getJSONObject("@attributes");
            return BookingParser.optInt(attributes,"result",0)==5;
        }
        catch(JSONException ex)
        {
            System.out.print(ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Fills in details on the store's pendingShowing, which must be set beforehand. Returns false
     * when it is null, when the response has no event object, or on empty or bad JSON.
     */
    public static Boolean applyEvent(String body, AppStore store)
    {
        if(body.equals(""))
            return false;
        try {
            JSONObject event=new JSONObject(body).getJSONObject("admitOne").optJSONObject("event");
            if(event!=null && store.pendingShowing!=null)
            {
                store.pendingShowing.parseDetails(event, store);
                return true;
            }
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
        return false;
    }


}
