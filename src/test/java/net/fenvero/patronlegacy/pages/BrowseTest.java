/*
 * Robolectric tests that start the app at its home page, tap through to the browse pages and check
 * what each page shows and which page or intent each tap opens. Most tests begin with
 * startHome(0). Tests that need altered server data start a new process and call standIn, which
 * serves an edited copy of the stubs data and points the patronlegacy.apiUrl property at it; each
 * such test stops that server when it is done. Taps go through AppHost, and the next page is
 * picked up with AppHost.follow. Of the helpers at the end, texts keeps only shown text views,
 * while views and performance also return hidden ones.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import host.AppHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.AppUtils;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.DateGroup;
import net.fenvero.patronlegacy.booking.PerformanceOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ticketing.TicketingServer;

/** The browse jobs, each from the app's start against the stand-in. A tall screen keeps every list row laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BrowseTest {

    @Test
    public void homeShowsTheChosenCinemaAndOpensWhatItLists() throws Exception {
        // startHome(0) lands on Harbourside's home, as the nav bar text confirms.
        Activity home = startHome(0);
        assertEquals("Harbourside", text(home, R.id.mainNavBarText));
        assertEquals(View.GONE, home.findViewById(R.id.mainNavBarImage).getVisibility());
        assertEquals(AppUtils.currentDayMonth(), text(home, R.id.mainButtonShowingTodayDate));
        // The expected strings give one line per text view, each ending in a newline, so the three
        // featured films are checked in their on-screen order.
        assertEquals("The Last Lighthouse\nPaper Moons\nDino Planet 3D\n", AppHost.text(home.findViewById(R.id.mainNowFeaturedEventsLayout)));
        assertEquals("Join the Legacy Card\n", AppHost.text(home.findViewById(R.id.mainHomeScreenLinksLayout)));
        // These five buttons must be visible, while the Bookings button checked next stays gone.
        for (int id : new int[] {R.id.mainButtonLive, R.id.mainButtonCustom, R.id.mainButtonComingSoon, R.id.mainButtonSpecials, R.id.mainButtonLoyalty}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, home.findViewById(R.id.mainButtonBookings).getVisibility());
        assertEquals("Legacy Card", text(home, R.id.mainButtonLoyaltyText));

        // Each tap that leaves the app is read back with opened(); the link holder and the website
        // button each give one of the cinema's URLs.
        AppHost.tap(home.findViewById(R.id.homeScreenLinkHolder));
        assertEquals("https://patronlegacy.example/legacy-card", opened(home).getDataString());
        AppHost.tap(home.findViewById(R.id.mainWebsiteButton));
        assertEquals("https://patronlegacy.example/harbourside", opened(home).getDataString());
        // Child 1 of the featured layout is the second film, Paper Moons, matching the order
        // asserted above.
        AppHost.tap(((ViewGroup) home.findViewById(R.id.mainNowFeaturedEventsLayout)).getChildAt(1));
        assertEquals("Paper Moons", text(AppHost.follow(home), R.id.eventTitle));
        AppHost.tap(home.findViewById(R.id.mainButtonCustom));
        assertEquals("Members' Club Screening", text(AppHost.follow(home), R.id.eventTitle));

        // The whole window's text is captured before the refresh so that the page rebuilt after
        // AppHost.settle() can be compared with it. Between the click and the settle, the loading
        // layout must be visible with its title.
        String shown = AppHost.text(home.getWindow().getDecorView());
        home.findViewById(R.id.mainRefreshButton).performClick();
        assertEquals(home.getString(R.string.bespokeLoadingCinemaData), text(home, R.id.mainLoadingTitle));
        assertEquals(View.VISIBLE, home.findViewById(R.id.mainLoadingLayout).getVisibility());
        AppHost.settle();
        assertEquals(shown, AppHost.text(home.getWindow().getDecorView()));
    }

    @Test
    public void homeFallsBackOnTheLastLoadWhenTheServerCannotBeReached() throws Exception {
        // The first load succeeds and its scroll view text is kept. After AppHost.newProcess the
        // app is relaunched against an address it cannot reach, and once the error dialog is
        // closed the same text must come back from the stored data.
        String shown = AppHost.text(startHome(0).findViewById(R.id.mainScrollView));
        AppHost.newProcess();
        System.setProperty("patronlegacy.apiUrl", "http://127.0.0.1:1/firemonkey.php");
        Activity home = AppHost.launch(MainPage.class);
        assertEquals(home.getString(R.string.errorGettingData), dialogTitle());
        // Only the start of the message is checked, because the rest of it depends on when the
        // stored data was saved.
        assertTrue(dialogMessage().contains("The last stored data for PatronLegacy Harbourside is from"));
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        assertEquals(shown, AppHost.text(home.findViewById(R.id.mainScrollView)));
    }

    @Test
    public void homeShowsTheServersUpdateRequiredAndSiteMessages() throws Exception {
        AppHost.newProcess();
        // Raising minVersion from 6 to 7 in the served data makes the launch show the
        // update-required dialog with the force-update text.
        TicketingServer server = standIn("\"minVersion\": 6", "\"minVersion\": 7");
        Activity home = AppHost.launch(MainPage.class);
        assertEquals(home.getString(R.string.updateRequired), dialogTitle());
        assertEquals(home.getString(R.string.forceUpdateText), dialogMessage());
        server.stop();

        AppHost.newProcess();
        // Both the app-wide alert and the site alert are filled in. The app alert shows at launch.
        // The site alert shows only after a cinema is chosen, because the new process starts with
        // none and first asks for a local cinema.
        server = standIn("\"appAlert\": \"\"", "\"appAlert\": \"New listings every Monday\"", "\"siteAlert\": \"\"", "\"siteAlert\": \"Screen 2 is closed today\"");
        home = AppHost.launch(MainPage.class);
        assertEquals("Site Message", dialogTitle());
        assertEquals("New listings every Monday", dialogMessage());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        assertEquals(home.getString(R.string.noLocalCinema), dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.mainButtonCinemasGlyph));
        Activity cinemas = AppHost.follow(home);
        ListView list = cinemas.findViewById(R.id.cinemasList);
        // Row 1 of the cinemas list is Harbourside, as the nav bar shows after choosing.
        // performItemClick is given the row view, its position, and the same number as the id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppHost.tap(AppHost.dialog().findViewById(R.id.chooseCinemaButton));
        assertEquals("Harbourside", text(AppHost.follow(cinemas), R.id.mainNavBarText));
        assertEquals("Screen 2 is closed today", dialogMessage());
        server.stop();
    }

    @Test
    public void nowShowingListsTodaysFilmsWithTheirTimesFiltersAndOpensATime() throws Exception {
        Activity home = startHome(0);
        AppHost.tap(home.findViewById(R.id.mainButtpnShowingTodayGlyph));
        Activity showing = AppHost.follow(home);
        View list = showing.findViewById(R.id.nowShowingList);
        // Today's heading is built with the app's own date format, so the test holds on whatever
        // day it runs.
        String today = AppUtils.formatDate(new Date(), false, AppStore.getInstance(home));
        assertEquals(List.of(today), texts(list, R.id.datetitle));
        // Films under a date are listed alphabetically, unlike the featured order on home.
        assertEquals(List.of("Dino Planet 3D", "Paper Moons", "The Last Lighthouse"), texts(list, R.id.dateEventTitle));
        assertEquals(List.of("Kids Club"), texts(list, R.id.timeSpecialLabel));
        // There are four time labels across the three films, and exactly one label is marked Kids
        // Club.
        assertEquals(4, texts(list, R.id.timeLabel).size());

        AppHost.tap(showing.findViewById(R.id.nowShowingEventFilter));
        View overlay = showing.findViewById(R.id.filterOverlay);
        // The film filter overlay lists All and then every film alphabetically, with the 3D title
        // prefixed. Live Opera appears even though it has no time today.
        assertEquals("Close\n- - All - -\n(3D) Dino Planet 3D\nLive Opera: La Traviata\nPaper Moons\nThe Last Lighthouse\n", AppHost.text(overlay));
        // The filterback views are the pickable rows, starting at All: 0 All, 1 Dino Planet 3D, 2
        // Live Opera, 3 Paper Moons. Picking one closes the overlay and renames the filter button.
        AppHost.tap(views(overlay, R.id.filterback).get(3));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("Showing: Paper Moons", text(showing, R.id.nowShowingEventFilter));
        assertEquals(List.of("Paper Moons"), texts(list, R.id.dateEventTitle));

        // Rows are found by the DateGroup object in their tag; with the filter on, index 1 leads
        // to Paper Moons' details.
        AppHost.tap(tagged(list, DateGroup.class).get(1));
        Activity details = AppHost.follow(showing);
        assertEquals("Paper Moons", text(details, R.id.eventTitle));
        View performances = details.findViewById(R.id.eventPerformancesList);
        // Details opened from Now Showing show only today at first. List All widens the list to
        // every date (two for this film) and then hides itself.
        assertEquals(List.of(today), texts(performances, R.id.datetitle));
        AppHost.tap(details.findViewById(R.id.eventListAllButton));
        assertEquals(2, texts(performances, R.id.datetitle).size());
        assertEquals(View.GONE, details.findViewById(R.id.eventListAllButton).getVisibility());
    }

    @Test
    public void nowShowingDateRangesAndTheFilmFilterNarrowTheDays() throws Exception {
        Activity home = startHome(0);
        AppHost.tap(home.findViewById(R.id.mainButtonSevenDaysGlyph));
        Activity showing = AppHost.follow(home);
        View list = showing.findViewById(R.id.nowShowingList);
        // Seven Days gives four dated headings, All gives five and Today gives one, so one of the
        // five show dates lies outside the seven-day range.
        assertEquals(4, texts(list, R.id.datetitle).size());
        AppHost.tap(showing.findViewById(R.id.filterButtonAll));
        assertEquals(5, texts(list, R.id.datetitle).size());
        AppHost.tap(showing.findViewById(R.id.filterButtonToday));
        assertEquals(1, texts(list, R.id.datetitle).size());

        AppHost.tap(showing.findViewById(R.id.nowShowingEventFilter));
        // Index 1 of the filter rows is Dino Planet 3D. The Today range chosen before still
        // applies and gives one heading; widening to Seven and then All gives two and then three
        // headings, each holding only that film.
        AppHost.tap(views(showing.findViewById(R.id.filterOverlay), R.id.filterback).get(1));
        assertEquals(1, texts(list, R.id.datetitle).size());
        AppHost.tap(showing.findViewById(R.id.filterButtonSeven));
        assertEquals(2, texts(list, R.id.datetitle).size());
        AppHost.tap(showing.findViewById(R.id.filterButtonAll));
        assertEquals(3, texts(list, R.id.datetitle).size());
        assertEquals(List.of("Dino Planet 3D", "Dino Planet 3D", "Dino Planet 3D"), texts(list, R.id.dateEventTitle));
    }

    @Test
    public void eventListsShowTheirHeaderAndFilmsAndOpenOne() throws Exception {
        Activity home = startHome(0);
        // The buttons and the expected lines pair by index. Each expected line is the list's
        // header text followed by the titles in List.toString form.
        int[] buttons = {R.id.mainButtonMoviesGlyph, R.id.mainButtonLive, R.id.mainButtonComingSoon};
        String[] shown = {"Movies [The Last Lighthouse, Paper Moons, Dino Planet 3D]", "Event Cinema [Live Opera: La Traviata]", "Coming Soon [Starfall Rising]"};
        for (int i = 0; i < buttons.length; i++) {
            AppHost.tap(home.findViewById(buttons[i]));
            Activity events = AppHost.follow(home);
            ListView list = events.findViewById(R.id.eventsList);
            List<String> titles = texts(list, R.id.eventtitle);
            // Child 0 of the list is the header, so its text is joined with the titles to check
            // both in one assertion.
            assertEquals(shown[i], AppHost.text(list.getChildAt(0)).trim() + " " + titles);
            // Tapping the last row must open the last title, which ties row order to title order.
            int last = list.getCount() - 1;
            list.performItemClick(list.getChildAt(last), last, last);
            assertEquals(titles.get(titles.size() - 1), text(AppHost.follow(events), R.id.eventTitle));
        }
    }

    @Test
    public void eventDetailsShowTheFilmsInfoAndPerformancesAndOpenOne() throws Exception {
        Activity home = startHome(0);
        // Featured child 0 is The Last Lighthouse.
        AppHost.tap(((ViewGroup) home.findViewById(R.id.mainNowFeaturedEventsLayout)).getChildAt(0));
        Activity details = AppHost.follow(home);
        assertEquals("The Last Lighthouse", text(details, R.id.eventTitle));
        assertEquals("Movies", text(details, R.id.detailsTitleBarType));
        View performances = details.findViewById(R.id.eventPerformancesList);
        // Three dates hold four performances across two screens, and one of them carries the
        // Subtitled Screenings special.
        assertEquals(3, texts(performances, R.id.datetitle).size());
        assertEquals(List.of("Screen 1", "Screen 2", "Screen 1", "Screen 2"), texts(performances, R.id.perfScreenName));
        assertEquals(List.of("Subtitled Screenings"), texts(performances, R.id.perfSpecialName));
        assertEquals(View.GONE, details.findViewById(R.id.eventListAllButton).getVisibility());

        // The info button swaps the performances for the info scroller. Each row is checked with
        // contains, and the row itself serves as the failure message.
        AppHost.tap(details.findViewById(R.id.eventInfoButton));
        String info = AppHost.text(details.findViewById(R.id.eventInfoScroller));
        for (String row : new String[] {"Drama", "118 mins", "Mild threat", "Maya Stone\nIdris Vale\nJune Hart", "Ana Ruiz\nLee Park", "Tom Okafor",
                "Harbour Pictures", "A keeper on a remote island", "PG Parental Guidance - Some scenes may be unsuitable for younger children."}) {
            assertTrue(row, info.contains(row));
        }
        AppHost.tap(details.findViewById(R.id.eventRatingMoreInfo));
        assertEquals("http://bbfc.co.uk/what-classification/pg", opened(details).getDataString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.eventYouTubeBox).getVisibility());
        // With the trailer box visible, tapping the poster opens the trailer URL.
        AppHost.tap(details.findViewById(R.id.eventPosterImage));
        assertEquals("http://m.youtube.com/watch?v=Xq7LlhtA9kE", opened(details).getDataString());
        AppHost.tap(details.findViewById(R.id.eventShareButtonGlyph));
        // The share tap opens a chooser, so the share intent is read from the chooser's
        // EXTRA_INTENT extra before its text is checked.
        Intent share = opened(details).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The Last Lighthouse is showing at PatronLegacy Harbourside https://patronlegacy.example/harbourside", share.getStringExtra(Intent.EXTRA_TEXT));

        // The test switches back to the performance list before picking P1001. Only the started
        // component's class is checked, not the page itself.
        AppHost.tap(details.findViewById(R.id.eventPerformancesButton));
        AppHost.tap(performance(performances, "P1001"));
        assertEquals(PerformanceDetails.class.getName(), opened(details).getComponent().getClassName());
    }

    @Test
    public void performancesThatCannotBeBookedInTheAppSayWhy() throws Exception {
        AppHost.newProcess();
        // With bookingEnabled changed to 0, tapping a performance shows the site message with the
        // booking-for-this-site text.
        TicketingServer server = standIn("\"bookingEnabled\": \"1\"", "\"bookingEnabled\": \"0\"");
        Activity details = featured(AppHost.start(0), 0);
        AppHost.tap(performance(details.findViewById(R.id.eventPerformancesList), "P1001"));
        assertEquals(details.getString(R.string.siteMessage) + " " + details.getString(R.string.bookingForThisSite), dialogTitle() + " " + dialogMessage());
        server.stop();

        Activity home = startHome(0);
        // Featured index 1 is Paper Moons; its performances P1005, P1006 and P1007 each give a
        // different refusal.
        details = featured(home, 1);
        View performances = details.findViewById(R.id.eventPerformancesList);
        AppHost.tap(performance(performances, "P1005"));
        assertEquals("Booking Closed: Booking closes 15 minutes before the performance starts.", dialogTitle() + ": " + dialogMessage());
        AppHost.tap(performance(performances, "P1006"));
        assertEquals("Show Sold Out: Sorry, but this show is sold out.", dialogTitle() + ": " + dialogMessage());
        AppHost.tap(performance(performances, "P1007"));
        // P1007 is booked elsewhere, and the dialog's single button opens that performance's
        // booking page.
        assertEquals(details.getString(R.string.bespokeExternalBooking), dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.singleButtonGlyph));
        assertEquals("https://patronlegacy.example/book/P1007", opened(details).getDataString());

        // Featured index 2 is Dino Planet 3D, and its first special button explains Kids Club.
        details = featured(home, 2);
        AppHost.tap(views(details.findViewById(R.id.eventPerformancesList), R.id.perfSpecialButton).get(0));
        assertEquals("Kids Club: Morning screenings for families, every child ticket includes a drink.", dialogTitle() + ": " + dialogMessage());
    }

    @Test
    public void specialsListTheirPerformancesAndOpenOne() throws Exception {
        Activity home = startHome(0);
        AppHost.tap(home.findViewById(R.id.mainButtonSpecials));
        Activity specials = AppHost.follow(home);
        View list = specials.findViewById(R.id.specialsList);
        // The four specials each list one film time, and only Live Season has a shown link.
        assertEquals(List.of("Kids Club", "Parent and Baby", "Subtitled Screenings", "Live Season"), texts(list, R.id.specialTitle));
        assertEquals(List.of("Dino Planet 3D", "Dino Planet 3D", "The Last Lighthouse", "Live Opera: La Traviata"), texts(list, R.id.specialtimetitle));
        assertEquals(List.of("Live season"), texts(list, R.id.specialUrl));
        // views also returns hidden link views, so index 3 is the link of Live Season, the fourth
        // special, even though texts found just one shown link.
        AppHost.tap(views(list, R.id.specialUrl).get(3));
        assertEquals("https://patronlegacy.example/live", opened(specials).getDataString());

        // The first row tagged with a PerformanceOption opens Dino Planet 3D's details limited to
        // today, with List All offered for the other dates.
        AppHost.tap(tagged(list, PerformanceOption.class).get(0));
        Activity details = AppHost.follow(specials);
        assertEquals("Dino Planet 3D", text(details, R.id.eventTitle));
        View performances = details.findViewById(R.id.eventPerformancesList);
        assertEquals(List.of(AppUtils.formatDate(new Date(), false, AppStore.getInstance(home))), texts(performances, R.id.datetitle));
        assertEquals(View.VISIBLE, details.findViewById(R.id.eventListAllButton).getVisibility());
    }

    @Test
    public void cinemasTickTheCurrentOneAndTheOptionsOfAnotherOpenItAndChooseIt() throws Exception {
        Activity cinemas = cinemas(startHome(0));
        ListView list = cinemas.findViewById(R.id.cinemasList);
        List<View> ticks = views(list, R.id.cinemaCheck);
        // The current cinema's tick is blue and another cinema's is grey. Each drawable is
        // identified by the resource it was created from.
        assertEquals(R.drawable.checkblue, shadowOf(((ImageView) ticks.get(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.checkgrey, shadowOf(((ImageView) ticks.get(1)).getDrawable()).getCreatedFromResId());

        // The permission and a simulated fix give the directions link its start point: saddr in
        // the maps URL is 50.5,-1.5 and daddr is Riverside's stored position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.5);
        here.setLongitude(-1.5);
        here.setTime(1);
        shadowOf(cinemas.getSystemService(LocationManager.class)).simulateLocation(here);
        // Each option closes the dialog, so the Riverside row is tapped again before each of map,
        // contact, website and choose.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("PatronLegacy Riverside", dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.chooseCinemaMapButton));
        assertEquals("https://maps.google.com/maps?f=d&saddr=50.5,-1.5&daddr=53.3456,-6.2672(PatronLegacy%20Riverside)", opened(cinemas).getDataString());
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppHost.tap(AppHost.dialog().findViewById(R.id.chooseCinemaPhoneButton));
        Intent contact = opened(cinemas);
        // Add to Contacts is an insert intent that carries the cinema's name and phone number.
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("PatronLegacy Riverside 014960102", contact.getStringExtra(ContactsContract.Intents.Insert.NAME) + " " + contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppHost.tap(AppHost.dialog().findViewById(R.id.chooseCinemaWebButton));
        assertEquals("https://patronlegacy.example/riverside", opened(cinemas).getDataString());

        list.performItemClick(list.getChildAt(2), 2, 2);
        // Choosing Riverside returns to a home page for that cinema, whose featured list has only
        // two films.
        AppHost.tap(AppHost.dialog().findViewById(R.id.chooseCinemaButton));
        Activity home = AppHost.follow(cinemas);
        assertEquals("Riverside", text(home, R.id.mainNavBarText));
        assertEquals("The Last Lighthouse\nPaper Moons\n", AppHost.text(home.findViewById(R.id.mainNowFeaturedEventsLayout)));
    }

    @Test
    public void singleSiteAppShowsItsCinemasDetails() throws Exception {
        Activity home = startHome(0);
        // CON_SINGLESITE is a build-time string; this stands for a build with it set to "true"
        Field singleSite = AppStore.class.getDeclaredField("singleSite");
        // The field is private, so setAccessible is needed before writing it on the store
        // instance. The cinemas page opened afterwards then shows the single-site view.
        singleSite.setAccessible(true);
        singleSite.set(AppStore.getInstance(home), true);
        Activity cinemas = cinemas(home);
        // In single-site mode the list is hidden, and the scroller shows the address, phone,
        // website and three action buttons.
        assertEquals(View.GONE, cinemas.findViewById(R.id.cinemasList).getVisibility());
        assertEquals("PatronLegacy Harbourside\n1 Quay Street\nPortsmouth PO1 1AA\nTel: 01632960101\nhttps://patronlegacy.example/harbourside\nDirections\nAdd to Contacts\nWebsite\n",
                AppHost.text(cinemas.findViewById(R.id.cinemasSingleSiteScroller)));
        AppHost.tap(cinemas.findViewById(R.id.singleCinemaWebButton));
        assertEquals("https://patronlegacy.example/harbourside", opened(cinemas).getDataString());
    }

    // ---- helpers ----

    /** A second stand-in over a copy of the data with the edits (each first match of a text replaced), the app pointed at it. */
    static TicketingServer standIn(String... edits) throws Exception {
        AppHost.server();
        // The data file is read fresh on every call, so edits from earlier calls never pile up.
        String data = Files.readString(Path.of("stubs/ticketing-data.json"));
        // Edits are taken in pairs, search then replacement, so an odd count throws
        // ArrayIndexOutOfBoundsException. Pattern.quote and Matcher.quoteReplacement make both
        // literal, only the first match is swapped, and a search with no match leaves the data
        // unchanged. For example, the pair minVersion 6 then minVersion 7 edits one field.
        for (int i = 0; i < edits.length; i += 2) {
            data = data.replaceFirst(Pattern.quote(edits[i]), Matcher.quoteReplacement(edits[i + 1]));
        }
        // The edited data goes to a temp file, which the ticketing.data property names while the
        // server starts.
        Path file = Files.createTempFile("ticketing-data", ".json");
        Files.writeString(file, data);
        System.setProperty("ticketing.data", file.toString());
        try {
            TicketingServer server = TicketingServer.start(0);
            System.setProperty("patronlegacy.apiUrl", server.apiUrl());
            return server;
        } finally {
            // The property is cleared in finally, even when start throws, so a later start does
            // not pick up this file. patronlegacy.apiUrl, by contrast, stays set after the method
            // returns.
            System.clearProperty("ticketing.data");
        }
    }

    /** Home -> Settings -> its cinema button, which opens the cinemas page. */
    static Activity cinemas(Activity home) throws Exception {
        AppHost.tap(home.findViewById(R.id.mainButtonSettingsGlyph));
        Activity settings = AppHost.follow(home);
        View button = settings.findViewById(R.id.settingSiteButtonGlyph);
        // The cinema button must be shown before the tap, so a hidden button fails here rather
        // than later.
        assertTrue(button.isShown());
        AppHost.tap(button);
        return AppHost.follow(settings);
    }

    static Activity featured(Activity home, int index) throws Exception {
        // Taps the featured film at this index in home's featured layout and returns its details
        // page.
        AppHost.tap(((ViewGroup) home.findViewById(R.id.mainNowFeaturedEventsLayout)).getChildAt(index));
        return AppHost.follow(home);
    }

    static View performance(View list, String code) {
        // Searches hidden rows too, comparing each Booking2 tag's code. A missing code fails the
        // test with AssertionError instead of returning null.
        for (View row : tagged(list, Booking2.class)) {
            if (((Booking2) row.getTag()).getCode().equals(code)) return row;
        }
        throw new AssertionError("no performance " + code);
    }

    /** The texts of the shown text views with this id under root, in screen order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View view : views(root, id)) {
            // Only shown views count, and each must be a TextView or the cast throws.
            if (view.isShown()) out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        // Collects every view with the id under root, hidden or not, through Steps.collect with an
        // id test.
        collect(root, view -> view.getId() == id, out);
        return out;
    }
}
