package net.fenvero.patronlegacy.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The view showing {@code label}: the settings buttons the code names no id for. */
    private static View labelled(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(Activity page, String label) {
        AppHost.tap(labelled(page.getWindow().getDecorView(), label));
    }

    /** Types into a field, then moves on to the next one. */
    private static void type(Activity page, int field, String value, int next) {
        page.findViewById(field).requestFocus();
        ((EditText) page.findViewById(field)).setText(value);
        page.findViewById(next).requestFocus();
    }

    private static String dialogTitle() {
        return shadowOf(AppHost.dialog()).getTitle().toString();
    }

    private static Activity openSettings() throws Exception {
        AppHost.server();
        AppHost.newProcess();
        Activity home = AppHost.start(0);
        AppHost.tap(home.findViewById(R.id.mainButtonSettingsGlyph));
        return AppHost.follow(home);
    }

    @Test
    public void detailsAreSavedOnLeavingAFieldAndShownAgainWithTheLoyaltyRowLinksVersionAndOptOut() throws Exception {
        Activity settings = openSettings();
        assertEquals("PatronLegacy Harbourside", text(settings, R.id.settingCinemaName));
        assertEquals("Version 1.0", text(settings, R.id.versionNumber));
        assertEquals("Legacy Card", text(settings, R.id.settingsLoyaltyLabel));
        assertEquals("Add your Legacy Card", text(settings, R.id.settingsLoyaltyNumber));

        type(settings, R.id.settingsNameEdit, "Jo Bloggs", R.id.settingsEmailEdit);
        type(settings, R.id.settingsEmailEdit, "jo@", R.id.settingsPhoneEdit);
        type(settings, R.id.settingsPhoneEdit, "01632 960", R.id.settingsNameEdit);
        assertTrue(settings.findViewById(R.id.settingsEmailGlyph).isClickable());
        AppHost.tap(settings.findViewById(R.id.settingsEmailGlyph));
        assertEquals("Please enter a valid email address.", shadowOf(AppHost.dialog()).getMessage().toString());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        AppHost.tap(settings.findViewById(R.id.settingsPhoneGlyph));
        assertEquals("Please enter a valid telephone number.", shadowOf(AppHost.dialog()).getMessage().toString());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        type(settings, R.id.settingsEmailEdit, "jo@example.com", R.id.settingsNameEdit);
        assertFalse(settings.findViewById(R.id.settingsEmailGlyph).isClickable());

        AppHost.tap(settings.findViewById(R.id.settingsLoyaltyButton));
        assertEquals(LoyaltyCard.class, AppHost.follow(settings).getClass());
        AppHost.tap(settings.findViewById(R.id.settingSiteButtonGlyph));
        assertEquals(CinemasList.class, AppHost.follow(settings).getClass());
        tap(settings, "Privacy Policy");
        assertEquals("https://patronlegacy.example/privacy", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, "Vendor website");
        assertEquals("http://www.vendor.example", shadowOf(settings).getNextStartedActivity().getDataString());
        AppHost.tap(settings.findViewById(R.id.settingOptOutButton));
        assertEquals("Opt In", text(settings, R.id.settingOptOutButton));

        settings = openSettings();
        assertEquals("Jo Bloggs", text(settings, R.id.settingsNameEdit));
        assertEquals("jo@example.com", text(settings, R.id.settingsEmailEdit));
        assertEquals("", text(settings, R.id.settingsPhoneEdit));
        assertEquals("Opt In", text(settings, R.id.settingOptOutButton));
        Field collecting = FirebaseAnalytics.class.getDeclaredField("collectionEnabled");
        collecting.setAccessible(true);
        assertFalse(collecting.getBoolean(AppStore.getInstance(settings).getAnalytics()));
    }

    @Test
    public void userDetailsCinemaCacheAndBookingsAreClearedOnlyAfterTheConfirmation() throws Exception {
        Activity settings = openSettings();
        Booked.add(settings, "P1003", "100123", "PL255T", 5);
        type(settings, R.id.settingsNameEdit, "Jo Bloggs", R.id.settingsEmailEdit);

        tap(settings, "Clear user details");
        assertEquals("Clear your saved contact details?", dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        assertEquals("Jo Bloggs", text(settings, R.id.settingsNameEdit));
        tap(settings, "Clear user details");
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertEquals("", text(settings, R.id.settingsNameEdit));

        tap(settings, "Clear bookings");
        assertEquals("Clear all bookings stored on this device?", dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertTrue(AppStore.getInstance(settings).bookings.isEmpty());

        tap(settings, "Clear cinema cache");
        assertEquals("Clear the cinema data stored on this device?", dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertEquals("", text(settings, R.id.settingCinemaName));

        AppHost.newProcess();
        Activity home = AppHost.launch(MainPage.class);
        assertEquals(View.GONE, home.findViewById(R.id.mainButtonBookings).getVisibility());
        assertTrue(AppHost.dialog().findViewById(R.id.mainButtonCinemasGlyph) != null);
    }
}
