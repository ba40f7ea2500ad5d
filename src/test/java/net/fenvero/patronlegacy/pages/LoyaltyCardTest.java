/*
 * Tests for the loyalty card page opened from the home loyalty button. A number is entered by
 * tapping the whole card row (the parent of the button text) and saving through Steps.saveCard.
 * The number is checked for length and digits and then by the server before it is kept and shown
 * with its balance, value and barcode.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import host.AppHost;

import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardTest {

    private static void enter(Activity card, String number) {
        AppHost.tap((View) card.findViewById(R.id.loyaltyButtonText).getParent());
        saveCard(number);
    }

    @Test
    public void cardNumberIsCheckedValidatedShownWithItsBalanceAndBarcodeAndClearedWhenEmpty() throws Exception {
        Activity card = openFromHome(R.id.mainButtonLoyalty);
        assertEquals("Legacy Card", text(card, R.id.loyaltyHeader));
        assertEquals("Tap here to add your Legacy Card", text(card, R.id.loyaltyButtonText));

        // Thirteen digits are refused locally under the 14-digit rule, while fourteen digits are
        // accepted.
        enter(card, "6335000000001");
        assertEquals("Save Error", dialogTitle());
        assertEquals("Legacy Card number must be 14 digits long.", dialogMessage());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));

        enter(card, "63350000000017");
        assertEquals("Edit your Legacy Card", text(card, R.id.loyaltyButtonText));
        assertEquals("63350000000017", text(card, R.id.loyaltyNumberText));
        int points = Integer.parseInt(text(card, R.id.loyaltyBalanceValue));
        // The money value is five pence per point: for 250 points, 250 * 5 = 1250 pence, which is
        // shown as £12.50.
        assertEquals(String.format("£%d.%02d", points * 5 / 100, points * 5 % 100), text(card, R.id.loyaltyValueValue));
        assertTrue(text(card, R.id.loyaltyUpdatedValue).contains(" @ "));
        // The barcode image is decoded and must read as a CODE_39 barcode with this content.
        assertEquals("CODE_39 9L99000000000170000", Barcodes.read(card.findViewById(R.id.loyaltyBarcodeImage)));

        // Saving an empty number removes the card and hides its number and balance.
        enter(card, "");
        assertEquals("Tap here to add your Legacy Card", text(card, R.id.loyaltyButtonText));
        assertEquals(View.GONE, card.findViewById(R.id.loyaltyNumberText).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.loyaltyBalance).getVisibility());
    }

    @Test
    public void lettersAndACardTheServerRefusesAreNotKeptAndAKeptCardIsBackAfterARestart() throws Exception {
        Activity card = openFromHome(R.id.mainButtonLoyalty);
        enter(card, "6335000000001A");
        assertEquals("Save Error", dialogTitle());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));

        // A well-formed number that the server rejects leaves its error on the page and no card
        // saved.
        enter(card, "63350000000099");
        assertEquals("Validation Error", dialogTitle());
        assertEquals("This card number is not recognised", dialogMessage());
        AppHost.tap(AppHost.dialog().findViewById(R.id.closeButtonGlyph));
        assertEquals("This card number is not recognised", text(card, R.id.loyaltyBalanceError));
        assertEquals("Tap here to add your Legacy Card", text(card, R.id.loyaltyButtonText));

        enter(card, "63350000000017");
        // Reopening from home must show the kept card with no leftover error.
        card = openFromHome(R.id.mainButtonLoyalty);
        assertEquals("63350000000017", text(card, R.id.loyaltyNumberText));
        assertEquals(View.GONE, card.findViewById(R.id.loyaltyBalanceError).getVisibility());
    }
}
