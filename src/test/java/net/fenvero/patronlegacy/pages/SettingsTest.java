/*
 * Tests the settings page under Robolectric. The first test types contact details and leaves each
 * field, which fires the focus listener. It checks the error dialogs behind the email and phone
 * glyphs and follows the loyalty, cinema and link buttons. It then opts out of analytics and
 * reopens settings in a fresh app start to see what was kept. The second test checks that each
 * clearing action first asks and acts only on its delete button. It then restarts the app, which
 * asks for a cinema again.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import host.AppHost;

import java.lang.reflect.Field;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void detailsAreSavedOnLeavingAFieldAndShownAgainWithTheLoyaltyRowLinksVersionAndOptOut() throws Exception {
        // openFromHome goes through startHome, so the app store is rebuilt before settings open.
        Activity settings = openFromHome(R.id.mainButtonSettingsGlyph);
        assertEquals("PatronLegacy Harbourside", text(settings, R.id.settingCinemaName));
        assertEquals("Version 1.0", text(settings, R.id.versionNumber));
        assertEquals("Legacy Card", text(settings, R.id.settingsLoyaltyLabel));
        assertEquals("Add your Legacy Card", text(settings, R.id.settingsLoyaltyNumber));

        type(settings, R.id.settingsNameEdit, "Jo Bloggs");
        // "jo@" and "01632 960" are kept invalid. That makes each field's glyph clickable, and
        // tapping it shows the error dialog.
        type(settings, R.id.settingsEmailEdit, "jo@");
        type(settings, R.id.settingsPhoneEdit, "01632 960");
        assertTrue(settings.findViewById(R.id.settingsEmailGlyph).isClickable());
        AppHost.tap(settings.findViewById(R.id.settingsEmailGlyph));
        assertEquals("Please enter a valid email address.", dialogMessage());
        // Each dialog is closed before the next tap, since the checks always read the latest
        // dialog.
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        AppHost.tap(settings.findViewById(R.id.settingsPhoneGlyph));
        assertEquals("Please enter a valid telephone number.", dialogMessage());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        type(settings, R.id.settingsEmailEdit, "jo@example.com");
        // A valid address makes the email glyph stop taking taps.
        assertFalse(settings.findViewById(R.id.settingsEmailGlyph).isClickable());

        AppHost.tap(settings.findViewById(R.id.settingsLoyaltyButton));
        // follow starts whatever the settings page last asked to start, so each button is checked
        // right after its own tap.
        assertEquals(LoyaltyCard.class, AppHost.follow(settings).getClass());
        AppHost.tap(settings.findViewById(R.id.settingSiteButtonGlyph));
        assertEquals(CinemasList.class, AppHost.follow(settings).getClass());
        tap(settings, "Privacy Policy");
        // opened reads the next intent the page started, so these links are checked in the order
        // they were tapped.
        assertEquals("https://patronlegacy.example/privacy", opened(settings).getDataString());
        tap(settings, "Vendor website");
        assertEquals("http://www.vendor.example", opened(settings).getDataString());
        AppHost.tap(settings.findViewById(R.id.settingOptOutButton));
        assertEquals("Opt In", text(settings, R.id.settingOptOutButton));

        // A second openFromHome means a new process. The values shown now come from what was
        // saved, not from the old page.
        settings = openFromHome(R.id.mainButtonSettingsGlyph);
        assertEquals("Jo Bloggs", text(settings, R.id.settingsNameEdit));
        assertEquals("jo@example.com", text(settings, R.id.settingsEmailEdit));
        // The invalid phone number was not kept, so the field comes back empty.
        assertEquals("", text(settings, R.id.settingsPhoneEdit));
        assertEquals("Opt In", text(settings, R.id.settingOptOutButton));
        // The analytics class exposes no getter for the flag, so the private field is read by
        // reflection.
        Field collecting = FirebaseAnalytics.class.getDeclaredField("collectionEnabled");
        collecting.setAccessible(true);
        assertFalse(collecting.getBoolean(AppStore.getInstance(settings).getAnalytics()));
    }

    @Test
    public void userDetailsCinemaCacheAndBookingsAreClearedOnlyAfterTheConfirmation() throws Exception {
        Activity home = startHome(0);
        AppHost.tap(home.findViewById(R.id.mainButtonLoyalty));
        // The loyalty button is tapped through the parent of its text view, which is the view that
        // takes the click.
        AppHost.tap((View) AppHost.follow(home).findViewById(R.id.loyaltyButtonText).getParent());
        saveCard("63350000000017");
        AppHost.tap(home.findViewById(R.id.mainButtonSettingsGlyph));
        Activity settings = AppHost.follow(home);
        Booked.add(settings, "P1003", "100123", "PL255T", 5);
        type(settings, R.id.settingsNameEdit, "Jo Bloggs");

        tap(settings, "Clear user details");
        assertEquals("Clear your saved contact details?", dialogTitle());
        // The close glyph dismisses the question and leaves the typed name in place.
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        assertEquals("Jo Bloggs", text(settings, R.id.settingsNameEdit));
        tap(settings, "Clear user details");
        // Only the delete glyph clears the details, which empties the name and resets the loyalty
        // row to its prompt.
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertEquals("", text(settings, R.id.settingsNameEdit));
        assertEquals("Add your Legacy Card", text(settings, R.id.settingsLoyaltyNumber));

        tap(settings, "Clear bookings");
        assertEquals("Clear all bookings stored on this device?", dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertTrue(AppStore.getInstance(settings).bookings.isEmpty());

        tap(settings, "Clear cinema cache");
        assertEquals("Clear the cinema data stored on this device?", dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        // An empty cinema name shows that the cinema data is gone from the open page at once.
        assertEquals("", text(settings, R.id.settingCinemaName));

        // A new process with no cinema kept hides the bookings button, and the start dialog offers
        // the cinema list again.
        AppHost.newProcess();
        home = AppHost.launch(MainPage.class);
        assertEquals(View.GONE, home.findViewById(R.id.mainButtonBookings).getVisibility());
        assertTrue(AppHost.dialog().findViewById(R.id.mainButtonCinemasGlyph) != null);
    }
}
