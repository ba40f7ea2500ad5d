/*
 * Holds one film or event from the listing JSON and classifies it as Movie, EventCinema or Custom,
 * with ComingSoon set only by markComingSoon. A second constructor builds a placeholder entry
 * whose title is a string resource wrapped in dashes. Details arrive later through parseDetails,
 * which fills the credit fields and, except for coming-soon entries, builds the DateShowings list.
 * selectDate then picks from that list using the store's selected date. Certificate data comes
 * from two separate paths: lookupCertificate fills certUrl and certText from parallel rating
 * tables, and getCertResource resolves and caches a drawable id.
 */
package net.fenvero.patronlegacy.booking;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.DrawableIds;
import net.fenvero.patronlegacy.EventType;
import net.fenvero.patronlegacy.PatronLegacyResourceIds;
import net.fenvero.patronlegacy.RatingData;
import net.fenvero.patronlegacy.ViewIds;

public class Film {

    /**
     * Set true only at the very end of parseDetails.
     */
    public Boolean detailsLoaded = false;
    public String ratingAdvice = "";
    public String releaseDate = "";
    public String genre = "";
    public String distributor = "";
    public String director = "";
    public String producer = "";
    public String writer = "";
    public String cast = "";
    public String trailer = "";
    public String synopsis = "";
    /**
     * certUrl and certText stay empty unless lookupCertificate finds the rating in its table.
     */
    public String certUrl = "";
    public String certText = "";

    private String code = "";
    private String eventClassName = "";
    private String featureType = "";

    /**
     * Stays null when the raw release date is empty or is not in yyyyMMdd form.
     */
    private Date parsedReleaseDate;
    private Boolean highlighted;
    private Boolean threeD;
    private String title;
    private String rating;
    private String runTime;
    private Boolean posterExists;
    private Boolean bannerExists;
    private Boolean showCase;
    /**
     * Cached drawable id, -1 until looked up; a lookup that finds nothing gives 0, so it is
     * repeated on every later call.
     */
    private int certResId = -1;

    private DateShowings selectedDate = null;
    private List<DateShowings> dates = new ArrayList<DateShowings>();
    /**
     * Only the placeholder constructor keeps this default; the JSON constructor always reassigns
     * it.
     */
    private EventType type = EventType.EventCinema;

    public Film(Context context) {
        this.title =
                "- - " + context.getResources().getString(PatronLegacyResourceIds.all) + " - -";
        this.threeD = false;
        this.rating = "";
        this.runTime = "";
        this.posterExists = false;
        this.bannerExists = false;
        this.highlighted = false;
        this.showCase = false;
    }

    public Film(JSONObject jsonObject, AppStore store) {

        this.code = BookingParser.optText(jsonObject, "code", "");
        // Plus signs become spaces, so "Live+Opera" is stored and compared against store.movieIds
        // as "Live Opera".
        this.eventClassName =
                BookingParser.optText(jsonObject, "eventClassName", "").replace("+", " ");
        this.featureType =
                BookingParser.optText(jsonObject, "featureType", "").replace("+", " ");

        // A code equal to the store's custom event wins. Otherwise the type is EventCinema when
        // event cinema is enabled and the class name is not a known movie id, and Movie in every
        // other case.
        this.type = EventType.Movie;

        if (code.equals(store.getCustomEvent())) {
            this.type = EventType.Custom;
        } else {

            if (store.showEventCinema && !store.movieIds
                    .contains(eventClassName)) {
                this.type = EventType.EventCinema;
            }

        }

        this.title = BookingParser.optText(jsonObject, "title", "");
        this.rating = BookingParser.optText(jsonObject, "rating", "");
        // Runs before threeD and any certificate lookup, so those always see the normalized code.
        normalizeRating();
        // Case-insensitive, so a title such as "Avatar 3D" or "avatar 3d" marks the film as 3D.
        this.threeD = title.toLowerCase(Locale.getDefault()).contains("3d");
        this.runTime = BookingParser.optText(jsonObject, "runTime", "");

        this.releaseDate = BookingParser.optText(jsonObject, "releaseDate", "");
        // The raw yyyyMMdd text must be parsed here, before releaseDate is overwritten with its
        // display form below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        try {
            parsedReleaseDate = sdf.parse(releaseDate);
        } catch (ParseException e) {
        }

        // An empty date is left empty instead of being formatted.
        if (!releaseDate.equals("")) {

            releaseDate = AppUtils.formatDate(AppUtils.parseDateOnly(releaseDate), false, store);

        }

        this.posterExists = BookingParser.optFlag(jsonObject, "posterExists", false);
        this.bannerExists = BookingParser.optFlag(jsonObject, "bannerExists", false);
        this.showCase = BookingParser.optFlag(jsonObject, "showCase", false);

        this.highlighted = code.equals(store.eventHighlight);

    }

    /**
     * Builds the drawable name from country and lowercased rating, e.g. "uk" and "12A" give
     * "cert_uk_12a", and resolves it in the app package.
     */
    public int getCertResource(AppStore store, Context context) {

        if (this.certResId > 0) {
            return this.certResId;
        }

        String filterString = "cert_" + store.countryCode + "_" + rating.toLowerCase(Locale.getDefault());
        this.certResId =
                context.getResources().getIdentifier(filterString, "drawable", context.getPackageName());
        return this.certResId;

    }

    /**
     * Returns the text "TRUE" or "FALSE", not a boolean.
     */
    public String comingSoonFlag() {
        return this.type == EventType.ComingSoon ? "TRUE" : "FALSE";
    }

    /**
     * Fills a showcase row with the title, a glyph chosen by type and the banner image fetched
     * from the store's banner URL plus code plus ".jpg".
     */
    public void bindShowcase(View view, AppStore store) {
        ((TextView) view.findViewById(ViewIds.showcaseTitle)).setText(this.title);

        // Stays 0 if the type matches none of the cases below.
        int glyph = 0;

        switch (type) {
            case Movie:
                glyph = DrawableIds.film_pri;
                break;
            case EventCinema:
                glyph = DrawableIds.live_pri;
                break;
            case ComingSoon:
                glyph = DrawableIds.comingsoon_pri;
                break;
            case Custom:
                glyph = DrawableIds.custom_pri;
                break;
        }

        ((ImageView) view.findViewById(ViewIds.showcaseGlyph)).setImageResource(glyph);

        ImageView img = ((ImageView) view.findViewById(ViewIds.showcaseImage));
        String url = store.getEventBannerUrl() + this.code + ".jpg";
        // load the banner image into the showcase view
        ImageLoader.getInstance().displayImage(url, img);
    }

    // maps live event ratings onto their dedicated certificate codes
    private void normalizeRating() {

        // Turns ratings containing "LIVE" into live certificate codes, e.g. "Live 12A" becomes
        // "ASLIVE12A". Checks run in order 12A, 15, 18, so the first match wins. A LIVE rating
        // matching none of them, and any non-LIVE rating, stay unchanged.
        String normalized = null;

        if (rating.toUpperCase().contains("LIVE")) {

            if (rating.toUpperCase().contains("12A")) {

                normalized = "ASLIVE12A";

            } else if (rating.toUpperCase().contains("15")) {

                normalized = "ASLIVE15";

            } else if (rating.toUpperCase().contains("18")) {

                normalized = "ASLIVE18";

            } else {
                return;
            }

            rating = normalized;

        }

    }

    public void lookupCertificate(AppStore store) {

        String[] cert;
        String[] certValue;
        String[] certDescription;

        // Picks three parallel tables by country code; any code not listed falls back to the US
        // tables. cert and certDescription must be at least as long as certValue and in the same
        // order.
        switch (store.countryCode) {

            case "uk":
                cert = RatingData.bbfcUrls;
                certValue = RatingData.bbfcRatingCodes;
                certDescription = RatingData.bbfcDescriptions;
                break;
            case "ie":
                cert = RatingData.ifcoUrls;
                certValue = RatingData.ifcoRatingCodes;
                certDescription = RatingData.ifcoDescriptions;
                break;
            case "nz":
                cert = RatingData.nzUrls;
                certValue = RatingData.nzRatingCodes;
                certDescription = RatingData.nzDescriptions;
                break;
            case "pt":
                cert = RatingData.blankWebLinks;
                certValue = RatingData.portugueseRatingCodes;
                certDescription = RatingData.portugueseDescriptions;
                break;
            case "lb":
                cert = RatingData.spanishUrls;
                certValue = RatingData.spanishRatingCodes;
                certDescription = RatingData.spanishDescriptions;
                break;
            default:
                cert = RatingData.blankWebLinks7;
                certValue = RatingData.usRatingCodes;
                certDescription = RatingData.usDescriptions;
                break;
        }

        for (int i = 0; i < certValue.length; i++) {

            // The rating is uppercased before the comparison. On the first match the URL and
            // description at the same index are copied; with no match the previous values are
            // kept.
            if (certValue[i].equals(rating.toUpperCase(Locale.getDefault()))) {
                certUrl = cert[i];
                certText = certDescription[i];
                break;
            }

        }

    }

    public void parseDetails(JSONObject detailJson, AppStore store) {
        this.ratingAdvice = BookingParser.optText(detailJson, "ratingAdvice", "");
        this.genre = BookingParser.optText(detailJson, "genre", "");
        // Credit fields pass through AppUtils.formatNameList, while rating advice, genre, trailer
        // and synopsis are stored as read.
        this.distributor =
                AppUtils.formatNameList(BookingParser.optText(detailJson, "distributor", ""));
        this.director = AppUtils.formatNameList(BookingParser.optText(detailJson, "director", ""));
        this.producer = AppUtils.formatNameList(BookingParser.optText(detailJson, "producer", ""));
        this.writer = AppUtils.formatNameList(BookingParser.optText(detailJson, "writer", ""));
        this.cast = AppUtils.formatNameList(BookingParser.optText(detailJson, "cast", ""));
        this.trailer = BookingParser.optText(detailJson, "trailer", "");
        this.synopsis = BookingParser.optText(detailJson, "synopsis", "");

        if (type != EventType.ComingSoon) {

            // This local array shadows the field; new entries go into this.dates and are appended
            // to any already present.
            JSONArray dates = BookingParser.optNestedArray(detailJson, "dates", "date");

            if (dates != null) {
                for (int i = 0; i < dates.length(); i++) {

                    JSONObject temp = dates.optJSONObject(i);

                    if (temp != null) {
                        this.dates.add(new DateShowings(this, temp, store));
                    }

                }
            }
        }

        this.detailsLoaded = true;
    }

    public Boolean getBannerExists() {
        return bannerExists;
    }

    /**
     * Matches on the raw date string. When nothing matches, selectedDate stays null and the
     * store's selected date is reset to "". The result depends on parseDetails having filled the
     * dates first.
     */
    public void selectDate(AppStore store) {

        this.selectedDate = null;

        for (DateShowings day : this.dates) {
            if (day.getRawDate().equals(store.selectedDate)) {
                this.selectedDate = day;
                break;
            }
        }

        if (this.selectedDate == null) {
            store.selectedDate = "";
        }

    }

    public String getCode() {
        return this.code;
    }

    public List<DateShowings> getDates() {
        return this.dates;
    }

    public String getFeatureType() {
        return this.featureType;
    }

    public DateShowings getSelectedDate() {
        return this.selectedDate;
    }

    public Date getParsedReleaseDate() {
        return this.parsedReleaseDate;
    }

    public Boolean getHighlighted() {
        return highlighted;
    }

    public Boolean isThreeD() {
        return threeD;
    }

    public Boolean getPosterExists() {
        return posterExists;
    }

    public String getRating() {
        return rating;
    }

    public String getRunTime() {
        return runTime;
    }

    public Boolean getShowCase() {
        return showCase;
    }

    public String getTitle() {
        return title;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Must run before parseDetails for the date list to be skipped.
     */
    public void markComingSoon() {
        this.type = EventType.ComingSoon;
    }

    @Override
    public String toString() {

        // Prefixes 3D titles, e.g. "(3D) Avatar".
        return threeD ? "(3D) " + title : title;

    }

}
