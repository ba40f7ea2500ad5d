/*
 * Tests for the extras page that follows booking details: the age gate and the terms must be
 * ticked before Next moves on, and a ticked charge shows up on the confirmation. extras books the
 * given ticket and count on a performance reached from home, fills booking details, presses Next
 * and returns the extras page. webPage opens one link in the page's web area, reads the loaded URL
 * and closes the area again, so it can be called several times in a row.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import host.AppHost;

import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Extras (P1008: terms to agree and an age rating; P1009: a charge per ticket). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp")
public class ExtrasTest {

    static Activity extras(String perfCode, String ticket, int count) throws Exception {
        Activity details = bookNow(startHome(0), perfCode, ticket, count);
        assertEquals(View.GONE, details.findViewById(R.id.bookingDetailsHolder).getVisibility());
        fill(details);
        tap(details, "Next");
        return AppHost.follow(details);
    }

    static String webPage(Activity extras, View link) {
        AppHost.tap(link);
        assertEquals(View.VISIBLE, extras.findViewById(R.id.extrasWebArea).getVisibility());
        // The URL comes from Robolectric's shadow WebView, which records the last URL loaded.
        String url = shadowOf((WebView) extras.findViewById(R.id.extrasWebView)).getLastLoadedUrl();
        // Closing must hide the web area again, which leaves the page ready for the next link.
        AppHost.tap(extras.findViewById(R.id.closeButtonGlyph));
        assertEquals(View.GONE, extras.findViewById(R.id.extrasWebArea).getVisibility());
        return url;
    }

    @Test
    public void ageGateAndTermsMustBeTickedBeforeConfirmation() throws Exception {
        Activity extras = extras("P1008", "Live Adult", 1);
        assertEquals(View.GONE, extras.findViewById(R.id.extrasChargeHolder).getVisibility());
        assertEquals("Contains scenes of illness and death.", text(extras, R.id.extrasAgeGateCopy));
        assertEquals("https://patronlegacy.example/ratings/live", webPage(extras, extras.findViewById(R.id.extrasAgeGateUrl)));
        assertEquals("https://patronlegacy.example/terms/live", webPage(extras, extras.findViewById(R.id.termsButtonGlyph)));
        // The privacy link is found by its text rather than by an id.
        assertEquals("https://patronlegacy.example/privacy", webPage(extras, view(extras.getWindow().getDecorView(), "Privacy Policy")));

        // Next checks the age gate before the terms. With neither ticked the age message shows,
        // and the terms message shows only after the age box is ticked.
        tap(extras, "Next");
        assertEquals("Processing Error: Please confirm the age of everyone attending.", dialogTitle() + ": " + dialogMessage());
        AppHost.tap(extras.findViewById(R.id.extrasAgeGateCheck));
        tap(extras, "Next");
        assertEquals("Processing Error: Please accept the terms and conditions.", dialogTitle() + ": " + dialogMessage());
        AppHost.tap(extras.findViewById(R.id.extrasTermsTick));
        tap(extras, "Next");
        assertTrue(AppHost.follow(extras) instanceof BookingConfirmation);
    }

    @Test
    public void aTickedChargeIsAddedToTheOrder() throws Exception {
        Activity extras = extras("P1009", "Kids Club Child", 2);
        assertEquals("3D Glasses\nReusable 3D glasses for each ticket\nTerms\n", AppHost.text(extras.findViewById(R.id.extrasChargeHolder)));
        assertEquals("https://patronlegacy.example/terms/glasses", webPage(extras, extras.findViewById(R.id.extrasChargeUrl)));
        // Ticking the charge adds £2.00 for 3D glasses, and the £12.50 total includes it.
        AppHost.tap(extras.findViewById(R.id.extrasChargeCheck));
        tap(extras, "Next");
        Activity confirmation = AppHost.follow(extras);
        assertEquals("3D Glasses £2.00", text(confirmation, R.id.confirmationSummeryChargeFee));
        assertEquals("Total cost: £12.50", text(confirmation, R.id.confirmationSummeryTotal));
        // Confirming lands on the bookings list with a Booking Complete dialog.
        AppHost.tap(confirmation.findViewById(R.id.confirmationNextButton));
        assertTrue(AppHost.follow(confirmation) instanceof BookingList);
        assertEquals("Booking Complete", dialogTitle());
    }
}
