/*
 * Exercises the booking details form for performance P1010: filling from saved settings, field
 * validation through each field's icon, loyalty card entry, the marketing tick, saving details,
 * and releasing held seats on cancel or pause. The validity helper turns a field's icon into a
 * readable result: a non-clickable icon means valid, a clickable one is tapped and its dialog
 * read. Most tests start from the home page, reach the form through bookNow or the performance
 * page, and use the shared Steps helpers to type, tap and read dialogs.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.test.platform.app.InstrumentationRegistry;

import host.AppHost;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Booking details (P1010: unreserved, nothing to acknowledge). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp")
public class BookingDetailsTest {

    /** The message behind a field's validation icon, or "valid" when the icon shows it is valid. */
    static String validity(Activity page, int icon) {
        // A valid field's icon is not clickable, so the check stops without tapping; otherwise the
        // tap raises a dialog whose title and message form the result, for example "Incorrect
        // Information: Please enter your name."
        if (!page.findViewById(icon).isClickable()) return "valid";
        AppHost.tap(page.findViewById(icon));
        return dialogTitle() + ": " + dialogMessage();
    }

    @Test
    public void fillsTheFormFromSavedDetailsAndGoesOnToConfirmation() throws Exception {
        Activity home = startHome(0);
        // The name typed in settings before the booking starts is what the form is then expected
        // to pre-fill.
        AppHost.tap(home.findViewById(R.id.mainButtonSettingsGlyph));
        Activity settings = AppHost.follow(home);
        type(settings, R.id.settingsNameEdit, "Ada Lovelace");
        AppHost.tap(settings.findViewById(R.id.settingsListNavBackButton));
        Activity details = bookNow(home, "P1010", "Adult", 1);
        SharedPreferences prefs = home.getSharedPreferences("Prefs", 0);

        assertEquals("Ada Lovelace", text(details, R.id.bookingItemNameEdit));
        assertEquals("valid", validity(details, R.id.bookingItemNameValid));
        type(details, R.id.bookingItemEmailEdit, "ada@example");
        assertEquals("Incorrect Information: Please enter a valid email address.", validity(details, R.id.bookingItemEmailValid));
        assertEquals("We accept Visa, Mastercard, Amex.", text(details, R.id.bookingItemCardTypes));
        AppHost.tap(details.findViewById(R.id.bookingItemEmailInfo));
        assertEquals("Email address: Your booking confirmation will be sent to this address.", dialogTitle() + ": " + dialogMessage());
        // Next with an invalid email raises a processing error instead of moving on to
        // confirmation.
        tap(details, "Next");
        assertEquals("Processing Error: Please enter a valid email address.", dialogTitle() + ": " + dialogMessage());

        AppHost.tap(details.findViewById(R.id.bookingItemLoyaltyButton));
        assertEquals("Add your Legacy Card", dialogTitle());
        // saveCard answers the loyalty dialog; the number then appears on the form and its icon
        // turns valid.
        saveCard("63350000000017");
        assertEquals("63350000000017", text(details, R.id.bookingItemLoyaltyNumber));
        assertEquals("valid", validity(details, R.id.bookingItemLoyaltyValid));

        type(details, R.id.bookingItemEmailEdit, "ada@example.com");
        type(details, R.id.bookingItemCardEdit, "4111111111111111");
        type(details, R.id.bookingItemExpiryEdit, "12");
        type(details, R.id.bookingItemExpiryEdit2, "30");
        type(details, R.id.bookingItemCVVEdit, "123");
        assertEquals("Tick to hear about new films and offers from Harbourside.", text(details, R.id.marketingText));
        // Ticking the marketing holder before Next is what leads to the "subscribed" preference
        // checked below.
        AppHost.tap(details.findViewById(R.id.bookingMarketingHolder));
        tap(details, "Next");

        assertTrue(AppHost.follow(details) instanceof BookingConfirmation);
        // Preferences are read after the page has moved on, showing that Next stored both the
        // marketing choice and the email.
        assertEquals("subscribed", prefs.getString("marketing", ""));
        assertEquals("ada@example.com", prefs.getString("settingEmail", ""));
    }

    @Test
    public void aFieldsErrorStillStopsABookingWithACardTicket() throws Exception {
        Activity perf = performance(startHome(0), "P1010");
        // A loyalty card is added before the card-holder ticket type is chosen; the point is that
        // an invalid email still blocks Next with such a ticket.
        PerformanceDetailsTest.card(perf, "63350000000017");
        ticket(perf, "Legacy Gold Member", R.id.ticketItemPlusButton, 1);
        tap(perf, "Book Now");
        Activity details = AppHost.follow(perf);
        fill(details);
        type(details, R.id.bookingItemEmailEdit, "ada@example");
        tap(details, "Next");
        assertEquals("Processing Error: Please enter a valid email address.", dialogTitle() + ": " + dialogMessage());
    }

    @Test
    public void validatesEachFieldAndSavesDetailsOnlyWhenTicked() throws Exception {
        Activity details = bookNow(startHome(0), "P1010", "Adult", 1);

        // Each entry gives the middle of a field's ids, an invalid value and the dialog text its
        // icon should give; ids are looked up by name as bookingItem<Field>Edit and
        // bookingItem<Field>Valid.
        String[][] entries = {
                {"Name", "", "Incorrect Information: Please enter your name."},
                {"Phone", "01632 960", "Incorrect Information: Please enter a valid telephone number."},
                {"Card", "41111111111", "Incorrect Information: The card number is incorrect, or the card type is not accepted."},
                {"Start", "1", "Incorrect Information: The start date is incorrect."},
                {"Expiry", "13", "Incorrect Information: The expiry date is incorrect."},
                {"CVV", "12", "Incorrect Information: Please enter the CVV code from the back of your card."}};
        for (String[] entry : entries) {
            // For "CVV" this resolves bookingItemCVVEdit, and typing "12" there should give the
            // CVV message.
            int edit = details.getResources().getIdentifier("bookingItem" + entry[0] + "Edit", "id", details.getPackageName());
            type(details, edit, entry[1]);
            assertEquals(entry[2], validity(details, details.getResources().getIdentifier("bookingItem" + entry[0] + "Valid", "id", details.getPackageName())));
        }
        // fill supplies valid values, then the phone and start date are replaced: an eight-digit
        // phone and an empty start date must both count as valid, so every icon in the table reads
        // valid.
        fill(details);
        type(details, R.id.bookingItemPhoneEdit, "01632960");
        type(details, R.id.bookingItemStartEdit, "");
        for (String[] entry : entries) {
            assertEquals("valid", validity(details, details.getResources().getIdentifier("bookingItem" + entry[0] + "Valid", "id", details.getPackageName())));
        }
        // Tapping the details holder changes the save choice; the empty settingName after moving
        // on shows the details were not saved.
        AppHost.tap(details.findViewById(R.id.bookingDetailsHolder));
        tap(details, "Next");
        assertTrue(AppHost.follow(details) instanceof BookingConfirmation);
        assertEquals("", details.getSharedPreferences("Prefs", 0).getString("settingName", ""));
    }

    @Test
    public void cancellingOrLeavingReleasesTheSeats() throws Exception {
        Activity home = startHome(0);
        Activity details = bookNow(home, "P1010", "Adult", 1);
        // The selected performance's handle is the key looked up in holds(), so its absence
        // afterwards shows the seats were released.
        String handle = AppStore.getInstance(details).selectedPerformance.getHandle();
        tap(details, "Cancel");
        assertEquals("Cancel Tickets: Would you like to cancel these tickets?", dialogTitle() + ": " + dialogMessage());
        // Confirming through the dialog's delete glyph releases the hold and finishes the page.
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertFalse(holds().containsKey(handle));
        assertTrue(details.isFinishing());

        details = bookNow(home, "P1010", "Adult", 1);
        handle = AppStore.getInstance(details).selectedPerformance.getHandle();
        // Pausing the page without cancelling must also release the hold; settle lets the release
        // complete before the check.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(details);
        AppHost.settle();
        assertFalse(holds().containsKey(handle));
    }
}
