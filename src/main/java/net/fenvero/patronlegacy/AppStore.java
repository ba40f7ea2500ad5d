/*
 * Holds the app's process-wide state: site settings, currency and time formatting, loyalty-card
 * details, the venue, film, special and schedule lists built from downloaded data, and the user's
 * saved bookings. The single instance comes from getInstance. Its first call sets up the image
 * cache, reads build resources and system properties, migrates old preference keys, and then loads
 * settings, loyalty data and bookings from the "Prefs" shared preferences. Callers fill the lists
 * through addShowing, addCinema, addSpecial and addScheduleDay, then call sortShowings,
 * pickFeaturedShowings and computeScheduleIndexes to derive ordering, the featured set and day
 * indexes. Each save method writes back into the same "Prefs" file with apply, so those writes
 * finish in the background.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.fenvero.patronlegacy.booking.Booking;
import net.fenvero.patronlegacy.booking.BookingOptions;
import net.fenvero.patronlegacy.booking.BookingParser;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.DateBucket;
import net.fenvero.patronlegacy.booking.Film;
import net.fenvero.patronlegacy.booking.PerformanceLink;
import net.fenvero.patronlegacy.booking.ShowInfo;
import net.fenvero.patronlegacy.booking.Venue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are public and changed directly by callers. Only the fields written by saveSettings,
 * saveLoyalty, saveBookings and setAnalyticsEnabled survive a restart; the rest are rebuilt from
 * downloaded data or fall back to their defaults.
 */
public class AppStore {
    /**
     * Created lazily by getInstance under the class lock; the constructor is private, so no other
     * instance can exist.
     */
    private static AppStore instance;

    public float density = 1f;
    private String siteCode = "";
    private String siteName = "";
    private String siteShortName = "";
    private String siteWebsite = "";
    private String currencySymbol = "";
    private String currencyDelimiter = "";
    private String timeSeparator = "";
    private String currencyCode = "";
    private boolean usePriForHomeHeaders = false;
    private boolean amazonBuild = false;
    public DateRange dateFilter = DateRange.Today;
    public ListingType mediaFilter = ListingType.Movies;
    public boolean networkAvailable = false;
    public String threeDeeInfo = "";
    public String termsUrl = "";
    public String privacyPolicyUrl = "";
    public String termsCopy = "";
    public boolean requireTelephone = false;
    public double minsBeforeStart = 0D;
    public String paymentMessage = "";
    public boolean loyaltyEnabled = false;
    public int loyaltyTickets = 1;
    /**
     * Default accepted digit count for a loyalty code in isValidCode; saveSettings persists it
     * under "loyaltyLength".
     */
    public int loyaltyLength = 14;
    /**
     * A second accepted code length; -1 means only loyaltyLength is accepted.
     */
    public int loyaltySecLength = -1;
    public String loyaltyName = "";
    /**
     * -1 stands for a balance not yet fetched; resetLoyalty sets 0 instead, and parseResult sets
     * -1 when the response has no "points".
     */
    public int loyaltyBalance = -1;
    /**
     * -1 means no value is known; parseResult only overwrites it with a value greater than -1.
     */
    public int loyaltyValue = -1;
    public Date loyaltyUpdated = null;
    public String loyaltySetting = "";
    public String loyaltyBarcode = "";
    public String loyaltyCode = "";
    public boolean resultEmpty = false;
    public String resultText = "";
    public boolean hasNewBooking = false;
    public String movieIds = "";
    public BookingOptions paymentCards = null;
    public String countryCode = "";
    public String[] accessibleHalls = new String[0];
    public boolean useBarcodes = false;
    public boolean preferQR = false;
    public boolean showEventCinema = false;
    public boolean bookingEnabled = true;
    public boolean infoOnly = false;
    public boolean useAltRef = false;
    public boolean sortShowcase = false;
    public boolean sortEventCinema = false;
    public boolean useRedirect = false;
    public boolean isBookingLocked = false;
    public boolean allowLeavePayment = false;
    public String siteAlert = "";
    public String eventHighlight = "";
    public String appAlert = "";
    public int filterIndex = 0;
    public boolean paymentBackButton = false;

    private String circuitCode;
    private boolean singleSite;
    private String customEvent;
    private String dateFormat;
    private String dateTimeFormat;
    private String eventImageUrl;
    private String eventBannerUrl;
    private String specialImageUrl;
    private String apiUrl;
    private String redirectUrl;
    /**
     * Starts true and is replaced by loadSettings during construction, before initAnalytics passes
     * it to the analytics SDK.
     */
    private boolean analyticsEnabled = true;

    private FirebaseAnalytics analytics;
    /**
     * The epoch (time 0) marks "no cached data"; clearCache resets it to 0, updateCacheDate sets
     * it to now, and loadCacheDate reads it from "cacheDate".
     */
    private Date cacheDate = new Date(0);

    public List<Venue> cinemas = new ArrayList<>();
    public List<Film> eventCinemaShowings = new ArrayList<>();
    public List<Film> movieShowings = new ArrayList<>();
    /**
     * Pool for pickFeaturedShowings: addShowing adds only films that have a banner, are showcase
     * films and are not the eventHighlight film.
     */
    private List<Film> randomShowings = new ArrayList<>();
    public List<Film> comingSoonShowings = new ArrayList<>();
    public List<Film> featuredShowings = new ArrayList<>();
    public List<PerformanceLink> specials = new ArrayList<>();
    public List<PerformanceLink> homeScreenLinks = new ArrayList<>();
    public List<DateBucket> scheduleDays = new ArrayList<>();
    public List<Booking> bookings = new ArrayList<>();

    /**
     * todayIndex and weekIndex hold -1 until computeScheduleIndexes finds a matching day;
     * clearScheduleDays puts both back to -1.
     */
    public int todayIndex = -1;
    public int weekIndex = -1;
    public int subtitledIndex = -1;
    /**
     * Lookup maps shared with callers; resetLists replaces all three with empty maps.
     */
    public Map<String, Integer> performanceTypeIndexes = new HashMap<>(), priceCardIndexes = new HashMap<>(), featureTypeIndexes = new HashMap<>();

    public Film customShowing = null;
    public Film pendingShowing = null;
    /**
     * Set by addShowing when a bannered film's code equals eventHighlight; pickFeaturedShowings
     * puts it first and gives it one of the three slots.
     */
    private Film featuredShowing = null;
    public String selectedDate = "";
    /**
     * When non-empty, getApiUrl appends it to every API address.
     */
    private String firemonkeyKey;
    public Booking2 selectedPerformance = null;
    public Venue currentCinema = null;
    public String releaseHandle = "";
    public Booking pendingBooking = null;
    public Booking selectedBooking = null;

    private String requestId = "";
    private String requestTimestamp = "";

    public Boolean showMarketing = true;
    public String marketingMessage = "";
    public String marketingStatus = "";

    public boolean giftCards;

    /**
     * The order of steps matters. analytics is obtained before loadSettings because
     * setAnalyticsEnabled, called from there, uses it. migratePreferences runs before
     * loadSettings, loadLoyalty and loadBookings so they read the migrated keys. initAnalytics
     * runs last so the loaded flag reaches the SDK.
     */
    private AppStore(Context context) {
        initCache(context);

        density = context.getResources().getDisplayMetrics().density;

        circuitCode = context.getResources().getString(PatronLegacyResourceIds.CON_CIRCUITCODE);
        // Build flags are strings compared with "true" exactly, so any other text, including
        // "True", reads as false.
        singleSite = context.getResources().getString(PatronLegacyResourceIds.CON_SINGLESITE).equals("true");
        customEvent = context.getResources().getString(PatronLegacyResourceIds.CON_CUSTOMEVENT);
        dateFormat = context.getResources().getString(PatronLegacyResourceIds.CON_UNITDATEFORMAT);
        dateTimeFormat = context.getResources().getString(PatronLegacyResourceIds.CON_UNITDATETIMEFORMAT);
        eventImageUrl = context.getResources().getString(PatronLegacyResourceIds.CON_EVENTIMAGEURL);
        eventBannerUrl = context.getResources().getString(PatronLegacyResourceIds.CON_EVENTBANNERURL);
        specialImageUrl = context.getResources().getString(PatronLegacyResourceIds.CON_SPECIALIMAGEURL);
        // A system property of the same name overrides the built-in address; the redirect address
        // below follows the same rule with a resource as its default.
        apiUrl = System.getProperty("patronlegacy.apiUrl", "https://mobileapi.ticketing.example/firemonkey.php");
        redirectUrl = System.getProperty("patronlegacy.redirectUrl", context.getResources().getString(PatronLegacyResourceIds.CON_REDIRECTURL));
        String dataEncryptionKey = context.getResources().getString(PatronLegacyResourceIds.CON_DESKEY);
        firemonkeyKey = context.getResources().getString(PatronLegacyResourceIds.CON_CUSTOMFIREMONKEY);
        usePriForHomeHeaders = context.getResources().getString(PatronLegacyResourceIds.CON_USEPRIFORHOMEHEADERS).equals("true");
        boolean usePriForTints = context.getResources().getString(PatronLegacyResourceIds.CON_USEPRIFORTINTS).equals("true");
        amazonBuild = context.getResources().getString(PatronLegacyResourceIds.CON_AMAZONBUILD).equals("true");
        boolean allowArbitraryLoads = context.getResources().getString(PatronLegacyResourceIds.CON_ALLOWABITARYLOADS).equals("true");

        analytics = FirebaseAnalytics.getInstance(context);

        cinemas = new ArrayList<>();
        eventCinemaShowings = new ArrayList<>();
        movieShowings = new ArrayList<>();
        randomShowings = new ArrayList<>();
        comingSoonShowings = new ArrayList<>();
        featuredShowings = new ArrayList<>();
        specials = new ArrayList<>();
        scheduleDays = new ArrayList<>();

        // The lists were just emptied and featuredShowing is still null, so this leaves
        // featuredShowings empty until data is added and it is called again.
        pickFeaturedShowings();

        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        migratePreferences(sharedPreferences, context);
        loadSettings(sharedPreferences, context);
        loadLoyalty(sharedPreferences);
        // Runs after migratePreferences so bookings carried over from the legacy key are included.
        bookings = loadBookings(sharedPreferences);

        initAnalytics(context);

    }

    /**
     * Orders bookings by show date-time, earliest first, parsing each booking's string with
     * AppUtils.parseDateTime on every comparison.
     */
    private void sortBookings() {
        Collections.sort(bookings, new Comparator<Booking>() {
            @Override
            public int compare(Booking item1, Booking item2) {
                Date first = AppUtils.parseDateTime(item1.getShowDateTime());
                Date second = AppUtils.parseDateTime(item2.getShowDateTime());
                return first.compareTo(second);
            }
        });
    }

    /**
     * Reads the "bookings" JSON array and rebuilds each entry through Booking's JSON constructor.
     * An empty or absent value gives an empty list. On a JSONException the error is logged and the
     * bookings parsed before the bad entry are still returned.
     */
    private List<Booking> loadBookings(SharedPreferences sharedPreferences) {
        List<Booking> result = new ArrayList<>();
        String json = sharedPreferences.getString("bookings", "");
        if (json.equals("")) return new ArrayList<>();

        try {
            JSONArray bookings = new JSONArray(json);
            for (int i = 0; i < bookings.length(); i++) {
                JSONObject jsonObject = bookings.getJSONObject(i);
                Booking booking = new Booking(jsonObject, this);
                result.add(booking);
            }
        } catch (JSONException err) {
            Log.e("BOOKING EXCEPTION", err.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Runs once per install, guarded by "hasMigrated". It merges Gson-encoded ShowInfo bookings
     * from "savedbookings" into the current list and copies lowercase legacy setting keys to the
     * camel-case keys that loadSettings reads.
     */
    private void migratePreferences(SharedPreferences sharedPreferences, Context context) {
        boolean hasMigrated = sharedPreferences.getBoolean("hasMigrated", false);
        if (!hasMigrated) {
            //bookings
            String json = sharedPreferences.getString("savedbookings", "");
            if (!json.isEmpty()) {
                List<Booking> bookings = loadBookings(sharedPreferences);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass carries the generic List<ShowInfo> type, so
                // Gson can build ShowInfo elements rather than untyped maps.
                List<ShowInfo> legacyBookings = gson.fromJson(json, new TypeToken<List<ShowInfo>>() {
                }.getType());
                for (ShowInfo info : legacyBookings) {
                    Booking booking = new Booking(info);
                    bookings.add(booking);
                }

                // Same earliest-first order as sortBookings, applied to the merged list before it
                // is stored.
                Collections.sort(bookings, new Comparator<Booking>() {
                    @Override
                    public int compare(Booking item1, Booking item2) {
                        Date first = AppUtils.parseDateTime(item1.getShowDateTime());
                        Date second = AppUtils.parseDateTime(item2.getShowDateTime());
                        return first.compareTo(second);
                    }
                });

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The merged list is stored under "bookings", the same key loadBookings reads at
                // the end of construction.
                editor.putString("bookings", gson.toJson(bookings));
                editor.apply();
            }

            String settingLoyalty = sharedPreferences.getString("settingloyalty", "");
            String settingName = sharedPreferences.getString("settingname", "");
            String settingTelephone = sharedPreferences.getString("settingtelephone", "");
            String settingEmail = sharedPreferences.getString("settingemail", "");
            // When the old key is absent, the site code falls back to the build's configured site;
            // the website below uses the build's website resource the same way.
            String chosenCinemaCode = sharedPreferences.getString("chosencinemacode", context.getResources().getString(PatronLegacyResourceIds.CON_SITECODE));
            String chosenCinemaName = sharedPreferences.getString("chosencinemaname", "");
            String chosenCinemaShortName = sharedPreferences.getString("chosencinemaname", "");
            String chosenCinemaWeb = sharedPreferences.getString("chosencinemaweb", context.getResources().getString(PatronLegacyResourceIds.bespokeWebsite));
            boolean analyticsOptOut = sharedPreferences.getBoolean("googleOptOut", false);
            boolean useLoyalty = sharedPreferences.getBoolean("useloyalty", false);
            boolean useLoyaltyBarcodes = sharedPreferences.getBoolean("usebarcodes", false);
            boolean preferQR = sharedPreferences.getBoolean("preferQR", false);
            boolean showEventCinema = sharedPreferences.getBoolean("eventcinema", false);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("settingLoyalty", settingLoyalty);
            editor.putString("settingName", settingName);
            editor.putString("settingTelephone", settingTelephone);
            editor.putString("settingEmail", settingEmail);
            editor.putString("currentSite", chosenCinemaCode);
            editor.putString("currentSiteName", chosenCinemaName);
            editor.putString("currentSiteShortName", chosenCinemaShortName);
            editor.putString("currentSiteWeb", chosenCinemaWeb);
            // Fixed currency symbol, decimal delimiter and time separator, matching the defaults
            // in loadSettings; setCurrency can replace them later.
            editor.putString("unitCurrency", "$");
            editor.putString("unitCurrencyDelim", ".");
            editor.putString("unitTimeSeperator", ":");
            // Stored under the transitional "noAnalytics" key, which loadSettings converts into
            // "analyticsEnabled" and then deletes.
            editor.putBoolean("noAnalytics", analyticsOptOut);
            editor.putBoolean("loyalty", useLoyalty);
            editor.putString("loyaltyName", "Loyalty Card");
            editor.putBoolean("useAltRef", false);
            // Migrated installs get showcase sorting switched on, while loadSettings defaults
            // "sortShowcase" to false for installs that never had the key.
            editor.putBoolean("sortShowcase", true);
            editor.putBoolean("useRedirect", false);
            editor.putBoolean("useBarcodes", useLoyaltyBarcodes);
            editor.putBoolean("preferQR", preferQR);
            editor.putBoolean("showEventCinema", showEventCinema);
            // Written in the same edit as the copied settings, so a completed migration is never
            // repeated.
            editor.putBoolean("hasMigrated", true);
            editor.apply();
        }
    }

    /**
     * A missing "loyaltyUpdated" gives a Date at time 0, so loyaltyUpdated is never null after
     * construction and saveLoyalty can call getTime on it.
     */
    private void loadLoyalty(SharedPreferences sharedPreferences) {
        loyaltySetting = sharedPreferences.getString("settingLoyalty", "");
        loyaltyBalance = sharedPreferences.getInt("loyaltyBalance", -1);
        loyaltyValue = sharedPreferences.getInt("loyaltyValue", -1);
        loyaltyUpdated = new Date(sharedPreferences.getLong("loyaltyUpdated", 0));
        loyaltyCode = sharedPreferences.getString("loyaltyCode", "");
        loyaltyBarcode = sharedPreferences.getString("loyaltyBarcode", "");
    }

    /**
     * Site fields fall back to build resources when the keys are absent; the short name falls back
     * to the same full-name resource as siteName.
     */
    private void loadSettings(SharedPreferences sharedPreferences, Context context) {
        siteCode = sharedPreferences.getString("currentSite", context.getResources().getString(PatronLegacyResourceIds.CON_SITECODE));
        siteName = sharedPreferences.getString("currentSiteName", context.getResources().getString(PatronLegacyResourceIds.CON_SITENAME));
        siteShortName = sharedPreferences.getString("currentSiteShortName", context.getResources().getString(PatronLegacyResourceIds.CON_SITENAME));
        siteWebsite = sharedPreferences.getString("currentSiteWeb", context.getResources().getString(PatronLegacyResourceIds.bespokeWebsite));

        currencySymbol = sharedPreferences.getString("unitCurrency", "$");
        currencyDelimiter = sharedPreferences.getString("unitCurrencyDelim", ".");
        timeSeparator = sharedPreferences.getString("unitTimeSeperator", ":");

        // "noAnalytics" exists only after migration. It is turned into the new flag through
        // setAnalyticsEnabled, which also stores "analyticsEnabled", and the old key is then
        // removed so this branch runs once. For example, noAnalytics=true leads to
        // analyticsEnabled=false being saved.
        if (sharedPreferences.contains("noAnalytics")) {
            if (sharedPreferences.getBoolean("noAnalytics", false)) {
                setAnalyticsEnabled(false, context);
            } else {
                setAnalyticsEnabled(true, context);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("noAnalytics");
            editor.apply();
        } else {
            analyticsEnabled = sharedPreferences.getBoolean("analyticsEnabled", true);
        }

        loyaltyEnabled = sharedPreferences.getBoolean("loyalty", false);
        loyaltyTickets = sharedPreferences.getInt("loyaltyTickets", 1);
        loyaltyLength = sharedPreferences.getInt("loyaltyLength", 14);
        loyaltySecLength = sharedPreferences.getInt("loyaltySecLength", -1);
        loyaltyName = sharedPreferences.getString("loyaltyName", "Loyalty Card");

        useAltRef = sharedPreferences.getBoolean("useAltRef", false);
        sortShowcase = sharedPreferences.getBoolean("sortShowcase", false);
        sortEventCinema = sharedPreferences.getBoolean("sortEventCinema", false);
        useRedirect = sharedPreferences.getBoolean("useRedirect", false);
        useBarcodes = sharedPreferences.getBoolean("useBarcodes", false);
        preferQR = sharedPreferences.getBoolean("preferQR", false);
        showEventCinema = sharedPreferences.getBoolean("showEventCinema", false);
        allowLeavePayment = sharedPreferences.getBoolean("allowLeavePayment", false);
    }

    //region INITIALISATION
    //all go through here - this is a singleton
    public static synchronized AppStore getInstance(Context context) {
        // Only the first call's context is used to build the instance; later calls return the same
        // object and ignore their argument.
        if (instance == null) {
            instance = new AppStore(context);
        }
        return instance;
    }
    //sets up the image loader with a disk cache
    private void initCache(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCache(new LimitedAgeDiskCache(cacheDir, 7L * 24 * 60 * 60))
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Initialises the library-wide ImageLoader singleton, which must happen before any image
        // is displayed through it.
        ImageLoader.getInstance().init(config);
    }
    //uses firebase analytics - this can be switched off/on also
    private void initAnalytics(Context context) {
        // Pushes the flag chosen by loadSettings into the SDK at startup; setAnalyticsEnabled does
        // the same for later changes.
        this.analytics.setAnalyticsCollectionEnabled(this.analyticsEnabled);
    }

    /**
     * Serialises the whole in-memory list with Gson under "bookings", replacing the stored list.
     */
    private void saveBookings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bookings", gson.toJson(bookings));
        editor.apply();
    }
    //endregion

    //region GETTERS, SETTERS AND HELPER METHODS

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }


    public boolean isUsePriForHomeHeaders() {
        return usePriForHomeHeaders;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyDelimiter() {
        return currencyDelimiter;
    }

    /**
     * Leaves held seats alone while a booking is locked or when nothing is selected; otherwise the
     * selected performance releases its own seats through this store.
     */
    public void releaseSeats() {
        if (!isBookingLocked && selectedPerformance != null) {
            selectedPerformance.releaseSeats(this);
        }
    }



    /**
     * When sortShowcase is set, the three lists are ordered with highlighted films first and,
     * within equal highlight, showcase films first; the comparator compares film2 with film1 so
     * true sorts before false. The second pass then either orders event films by release date or
     * re-sorts all three lists by highlight alone. Collections.sort is stable, so that re-sort
     * keeps the showcase order inside each highlight group. Example: A(highlight=false,
     * showcase=true), B(true, false), C(false, false) ends as B, A, C.
     */
    public void sortShowings() {
        if (sortShowcase) {
            Comparator<Film> merchCompare = new Comparator<Film>() {
                @Override
                public int compare(Film film1, Film film2) {
                    Boolean item1 = film2.getHighlighted();
                    Boolean item2 = film1.getHighlighted();
                    // When both highlight flags match, the comparison moves on to the showcase
                    // flags.
                    if (film1.getHighlighted() == film2.getHighlighted()) {
                        item1 = film2.getShowCase();
                        item2 = film1.getShowCase();
                    }
                    return item1.compareTo(item2);
                }
            };

            Collections.sort(movieShowings, merchCompare);
            Collections.sort(eventCinemaShowings, merchCompare);
            Collections.sort(comingSoonShowings, merchCompare);
        }

        if (sortEventCinema) {
            Comparator<Film> eventCompare = new Comparator<Film>() {
                @Override
                public int compare(Film film1, Film film2) {
                    Date item1 = film1.getParsedReleaseDate();
                    Date item2 = film2.getParsedReleaseDate();
                    return item1.compareTo(item2);
                }
            };

            // Only the event list is reordered, earliest release date first, replacing any
            // highlight order it had.
            Collections.sort(eventCinemaShowings, eventCompare);
        } else {
            // Sorts by highlight flag alone, true first; because the sort is stable, films with
            // equal flags keep their previous relative order.
            Comparator<Film> merchCompare = new Comparator<Film>() {
                public int compare(Film film1, Film film2) {
                    Boolean item1 = film2.getHighlighted();
                    Boolean item2 = film1.getHighlighted();
                    return item1.compareTo(item2);
                }
            };

            Collections.sort(movieShowings, merchCompare);
            Collections.sort(eventCinemaShowings, merchCompare);
            Collections.sort(comingSoonShowings, merchCompare);
        }
    }
    /**
     * Clears venues, specials, home-screen links and the type and price index maps; showings and
     * schedule days are left as they are.
     */
    public void resetLists() {
        cinemas = new ArrayList<Venue>();
        specials = new ArrayList<PerformanceLink>();
        homeScreenLinks = new ArrayList<PerformanceLink>();
        subtitledIndex = -1;
        performanceTypeIndexes = new HashMap<>();
        priceCardIndexes = new HashMap<>();
        featureTypeIndexes = new HashMap<>();
    }
    /**
     * currentCinema must be set before this call. Its details replace the site fields and are
     * persisted immediately through saveSettings.
     */
    public void updateSiteFromCinema(Context context) {
        siteCode = currentCinema.getCode();
        siteName = currentCinema.getName();
        siteShortName = currentCinema.getShortName();
        siteWebsite = currentCinema.getWebsite();
        bookingEnabled = currentCinema.isBookingEnabled();
        siteAlert = currentCinema.getSiteAlert();
        saveSettings(context);
    }

    /**
     * Stores the raw downloaded text under "cinemaCache"; clearCache blanks it.
     */
    public void saveCinemaCache(String value, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cinemaCache", value);
        editor.apply();
    }

    /**
     * The booking is built from pendingShowing and selectedPerformance before
     * selectedPerformance.reset runs, so the reset cannot affect it. It is kept as pendingBooking,
     * inserted in date order and saved. hasNewBooking is set only when points is zero or more, so
     * passing -1 adds the booking without raising the flag.
     */
    public void addBooking(String audit, String altRef, int points, Context context) {
        pendingBooking = new Booking(audit, altRef, points, pendingShowing, this.selectedPerformance, this, context);
        bookings.add(pendingBooking);
        sortBookings();
        saveBookings(context);
        selectedPerformance.reset();
        if (points > -1) {
            hasNewBooking = true;
        }
    }

    public void addCinema(Venue venue) {
        cinemas.add(venue);
    }
    /**
     * Routes the film into one list by type: movies, coming-soon titles, and every other type into
     * the event list. A film without a banner never becomes featured. eventHighlight must be set
     * before the film is added for the highlight match to work.
     */
    public void addShowing(Film film) {
        if (film.getType() == EventType.Movie) {
            movieShowings.add(film);
        } else {
            if (film.getType() == EventType.ComingSoon) {
                comingSoonShowings.add(film);
            } else {
                eventCinemaShowings.add(film);
            }
        }

        if (film.getBannerExists()) {
            if (film.getCode().equals(eventHighlight)) {
                featuredShowing = film;
            } else {
                if (film.getShowCase()) {
                    this.randomShowings.add(film);
                }
            }
        }
    }
    public void addScheduleDay(DateBucket dateBucket) {
        scheduleDays.add(dateBucket);
    }
    public void addSpecial(PerformanceLink special) {
        // Links flagged for the home screen go to homeScreenLinks and all others to specials, so
        // each link sits in exactly one list.
        if (special.getHomeScreenLink()) {
            homeScreenLinks.add(special);
        } else {
            specials.add(special);
        }
    }

    /**
     * A non-empty "resultText" is treated as a message: it is kept in resultText and the loyalty
     * fields stay untouched. Otherwise the balance defaults to -1 when "points" is absent. "value"
     * is truncated to an int only when greater than -1, so 12.75 becomes 12 and a missing value
     * keeps the old one. The changes are not saved here; saveLoyalty writes them.
     */
    public void parseResult(JSONObject result) {
        resultText = BookingParser.optText(result, "resultText", "");
        resultEmpty = resultText.equals("");
        if (!resultEmpty) return;

        loyaltyBalance = BookingParser.optInt(result, "points", -1);
        Double loyaltyValue = BookingParser.optDouble(result, "value", -1.0);
        if (loyaltyValue > -1) {
            this.loyaltyValue = loyaltyValue.intValue();
        }

        loyaltyBarcode = BookingParser.optText(result, "barcodeNumber", "");
        loyaltyCode = BookingParser.optText(result, "schemeCode", "");
        loyaltyUpdated = new Date();
    }
    /**
     * Keeps the field, the SDK collection switch and the stored "analyticsEnabled" preference in
     * step.
     */
    public void setAnalyticsEnabled(boolean analyticsEnabled, Context context) {
        this.analyticsEnabled = analyticsEnabled;
        analytics.setAnalyticsCollectionEnabled(analyticsEnabled);

        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("analyticsEnabled", this.analyticsEnabled);
        editor.apply();
    }

    /**
     * The code must pass AppUtils.isNumeric and match one of the configured lengths. With
     * loyaltyLength 14 and loyaltySecLength 16, 14-digit and 16-digit codes pass and a 15-digit
     * code fails; with loyaltySecLength -1 only 14 digits pass.
     */
    public boolean isValidCode(String loyaltyCode) {
        if (!AppUtils.isNumeric(loyaltyCode)) return false;
        return loyaltyCode.length() == loyaltyLength || (loyaltySecLength > -1 && loyaltyCode.length() == loyaltySecLength);

    }
    /**
     * Empties the showing lists and the pool and drops the featured and custom films;
     * featuredShowings keeps its old entries until pickFeaturedShowings runs again.
     */
    public void clearShowingLists() {
        customShowing = null;
        featuredShowing = null;

        movieShowings = new ArrayList<>();
        eventCinemaShowings = new ArrayList<>();
        randomShowings = new ArrayList<>();
        comingSoonShowings = new ArrayList<>();
    }
    /**
     * Replaces the list and overwrites the stored "bookings" with an empty array.
     */
    public void resetBookings(Context context) {
        bookings = new ArrayList<>();
        saveBookings(context);
    }
    /**
     * An empty code changes nothing. Known codes map to their symbols and any other code gets "$".
     * The delimiter is the default locale's decimal separator, so a comma-decimal locale gives
     * ",". The pattern ":" has no pattern letters, so formatting it yields ":". The new values are
     * stored only when saveSettings runs.
     */
    public void setCurrency(String currencyCode) {
        String symbol;
        if (!currencyCode.equals("")) {
            switch (currencyCode) {
                case "EUR":
                    symbol = "€";
                    break;
                case "GBP":
                    symbol = "£";
                    break;
                case "NZD":
                    symbol = "$";
                    break;
                case "LBP":
                    symbol = "L.L";
                    break;
                default:
                    symbol = "$";
            }

            currencySymbol = symbol;
            currencyDelimiter = String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator());
            timeSeparator = new SimpleDateFormat(":", Locale.getDefault()).format(new Date());
            this.currencyCode = currencyCode;
        }
    }
    /**
     * Stores the raw downloaded schedule under "scheduleCache"; clearCache blanks it.
     */
    public void saveScheduleCache(String value, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("scheduleCache", value);
        editor.apply();
    }

    /**
     * Indexes return to -1 along with the list, because computeScheduleIndexes only ever raises
     * them.
     */
    public void clearScheduleDays() {

        scheduleDays = new ArrayList<>();
        todayIndex = -1;
        weekIndex = -1;
    }
    /**
     * Resets the stored cache time, cached downloads, site selection and loyalty settings to the
     * build's defaults. The in-memory site fields are blanked only for multi-site builds, so a
     * single-site build keeps its fixed site. It also empties both the memory and the disk image
     * caches.
     */
    public void clearCache(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("cacheDate", 0);
        editor.putString("scheduleCache", "");
        editor.putString("cinemaCache", "");
        editor.putString("currentSite", "");
        editor.putString("currentSite", context.getResources().getString(PatronLegacyResourceIds.CON_SITECODE));
        editor.putString("currentSiteName", context.getResources().getString(PatronLegacyResourceIds.CON_SITENAME));
        editor.putString("currentSiteShortName", context.getResources().getString(PatronLegacyResourceIds.CON_SITENAME));
        editor.putString("currentSiteWeb", context.getResources().getString(PatronLegacyResourceIds.bespokeWebsite));
        editor.putString("loyaltyName", "Loyalty Card");
        editor.putBoolean("loyalty", false);
        editor.apply();

        if (!singleSite) {
            siteCode = "";
            siteName = "";
            siteWebsite = "";
        }

        cacheDate.setTime(0);
        cinemas = new ArrayList<>();
        eventCinemaShowings = new ArrayList<>();
        movieShowings = new ArrayList<>();
        randomShowings = new ArrayList<>();
        comingSoonShowings = new ArrayList<>();
        specials = new ArrayList<>();
        homeScreenLinks = new ArrayList<>();
        scheduleDays = new ArrayList<>();
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }
    public void setRequestId(String value) {
        requestId = value;
    }
    /**
     * Fills at most three slots. The highlighted film takes the first, leaving two. If the pool
     * holds no more films than the remaining slots, all of them are added in pool order; otherwise
     * distinct random indexes are drawn. Example: with a highlight and a pool of five, two
     * different indexes such as 3 and 0 give [highlight, pool[3], pool[0]].
     */
    public void pickFeaturedShowings() {
        featuredShowings = new ArrayList<>();
        int numShowings = 3;

        if (featuredShowing != null) {
            featuredShowings.add(featuredShowing);
            numShowings--;
        }

        if (randomShowings.size() > 0) {
            // size < numShowings + 1 is the same as size <= numShowings, so every pooled film
            // fits.
            if (randomShowings.size() < numShowings + 1) {
                for (Film item : randomShowings) {
                    featuredShowings.add(item);
                }
            } else {
                // picks distinct random entries from the showcase list
                List<Integer> used = new ArrayList<>();
                for (int i = 0; i < numShowings; i++) {
                    Random rand = new Random();
                    int nextInt = rand.nextInt(randomShowings.size());
                    // Redraws until an unused index comes up; this stops because this branch only
                    // runs when the pool is larger than the number of slots.
                    while (used.contains(nextInt)) {
                        nextInt = rand.nextInt(randomShowings.size());
                    }
                    used.add(nextInt);
                    featuredShowings.add(randomShowings.get(nextInt));
                }
            }
        }
    }
    /**
     * The balance goes to 0 rather than the "unknown" -1, while the barcode and the last-updated
     * time are kept. Everything is then persisted.
     */
    public void resetLoyalty(Context context) {
        resultEmpty = false;
        resultText = "";
        loyaltyBalance = 0;
        loyaltyValue = -1;
        loyaltySetting = "";
        loyaltyCode = "";
        saveLoyalty(context);
    }
    public void setRequestTimestamp(String value) {
        requestTimestamp = value;
    }
    /**
     * The last day dated strictly before now becomes todayIndex, and the last day before six days
     * from now becomes weekIndex; this relies on scheduleDays being in ascending date order.
     * Indexes are never lowered here, so when nothing matches they keep their earlier values.
     * Example: buckets at the start of each day from today onward, checked at 10:00, give
     * todayIndex 0 and weekIndex 6.
     */
    public void computeScheduleIndexes() {
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            Calendar calend = Calendar.getInstance(Locale.getDefault());
            calend.add(Calendar.DAY_OF_MONTH, 6);
            for (int i = 0; i < scheduleDays.size(); i++) {
                DateBucket dayItem = scheduleDays.get(i);

                if (dayItem.getDate().before(cal.getTime())) {
                    this.todayIndex = i;
                }

                if (dayItem.getDate().before(calend.getTime())) {
                    this.weekIndex = i;
                }
            }
    }
    /**
     * Removes the selected booking if the list holds it, then re-sorts and saves in either case.
     */
    public void removeSelectedBooking(Context context) {
        if (bookings.contains(selectedBooking)) {
            bookings.remove(selectedBooking);
        }

        sortBookings();
        saveBookings(context);
    }
    /**
     * Restores the time written by updateCacheDate; when the key is missing the cache date is time
     * 0.
     */
    public void loadCacheDate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        long timestamp = sharedPreferences.getLong("cacheDate", 0);
        cacheDate = new Date(timestamp);
    }
    public boolean isAmazonBuild() {
        return amazonBuild;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * Persists the loyalty-card state, which is separate from the scheme configuration written by
     * saveSettings.
     */
    public void saveLoyalty(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("loyaltyBalance", loyaltyBalance);
        editor.putInt("loyaltyValue", loyaltyValue);
        editor.putLong("loyaltyUpdated", loyaltyUpdated.getTime());
        editor.putString("settingLoyalty", loyaltySetting);
        editor.putString("loyaltyCode", loyaltyCode);
        editor.putString("loyaltyBarcode", loyaltyBarcode);
        editor.apply();
    }
    public String getAlertMessage() {
        // A non-empty site alert takes priority over the app-wide alert.
        return !siteAlert.equals("") ? siteAlert : appAlert;
    }
    /**
     * Writes the site, currency and time formatting, the loyalty scheme configuration and the
     * display flags; analytics and loyalty-card state are stored elsewhere.
     */
    public void saveSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("currentSite", siteCode);
        editor.putString("currentSiteName", siteName);
        editor.putString("currentSiteShortName", siteShortName);
        editor.putString("currentSiteWeb", siteWebsite);
        editor.putString("unitCurrency", currencySymbol);
        editor.putString("unitCurrencyDelim", currencyDelimiter);
        editor.putString("unitTimeSeperator", timeSeparator);
        editor.putBoolean("loyalty", loyaltyEnabled);
        editor.putInt("loyaltyTickets", loyaltyTickets);
        editor.putInt("loyaltyLength", loyaltyLength);
        editor.putInt("loyaltySecLength", loyaltySecLength);
        editor.putString("loyaltyName", loyaltyName);
        editor.putBoolean("useBarcodes", useBarcodes);
        editor.putBoolean("preferQR", preferQR);
        editor.putBoolean("useAltRef", useAltRef);
        editor.putBoolean("sortShowcase", sortShowcase);
        editor.putBoolean("sortEventCinema", sortEventCinema);
        editor.putBoolean("useRedirect", useRedirect);
        editor.putBoolean("showEventCinema", showEventCinema);
        editor.putBoolean("allowLeavePayment", allowLeavePayment);
        editor.apply();
    }

    public String getCircuitCode() {
        return circuitCode;
    }

    /**
     * Marks the cache as fresh now, both in memory and under "cacheDate".
     */
    public void updateCacheDate(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        this.cacheDate = new Date();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("cacheDate", this.cacheDate.getTime());
        editor.apply();
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public Date getCacheDate() {
        return cacheDate;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getSiteCode() {
        return siteCode;
    }
    public String getSiteName() {
        return siteName;
    }

    public String getSiteShortName() {
        return siteShortName;
    }

    public String getSiteWebsite() {
        return siteWebsite;
    }

    public String getEventBannerUrl() {
        return eventBannerUrl;
    }

    public String getEventImageUrl() {
        return eventImageUrl;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /**
     * With a non-empty key the result ends in "fm=<key>&", ready for more query parameters; for
     * example, key "abc" gives apiUrl followed by "fm=abc&".
     */
    public String getApiUrl() {
        if (firemonkeyKey.equals("")) {
            return apiUrl;
        } else {
            return apiUrl + "fm=" + firemonkeyKey + "&";
        }
    }

    public boolean isSingleSite() {
        return singleSite;
    }

    public String getSpecialImageUrl() {
        return specialImageUrl;
    }

    public String getRequestTimestamp() {
        return requestTimestamp;
    }

    public String getDateFormat() {
        return dateFormat;
    }
    //endregion
}
