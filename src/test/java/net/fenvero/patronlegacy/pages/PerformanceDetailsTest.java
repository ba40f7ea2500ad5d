/*
 * Tests for choosing tickets on the performance details page: info bars open dialogs, plus and
 * minus buttons change counts, and the summary line is checked after each change. summary joins
 * price, booking fee and ticket count with " | ", so one assertion covers all three. card taps the
 * loyalty bar and saves a number through Steps.saveCard.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.AppHost;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Choosing tickets on Performance details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp")
public class PerformanceDetailsTest {

    static String summary(Activity perf) {
        return text(perf, R.id.performanceSummeryPrice) + " | " + text(perf, R.id.performanceSummeryBookingFee) + " | "
                + text(perf, R.id.performanceSummeryTicketCount);
    }

    static void card(Activity perf, String number) {
        AppHost.tap(perf.findViewById(R.id.performanceLoyaltyBar));
        saveCard(number);
    }

    @Test
    public void choosesTicketsReadsTheInfoAndBooks() throws Exception {
        Activity perf = performance(startHome(0), "P1010");

        assertEquals("Dino Planet 3D", text(perf, R.id.performanceTitle));
        // The ticket list starts with the sofa area and then Standard Adult and Child, each with a
        // price, minus, a count of 0 and plus.
        assertTrue(AppHost.text(perf.findViewById(R.id.performanceTicketList))
                .startsWith("Premium Sofa\nSofa for Two\n£26.00\n-\n0\n+\nStandard\nAdult\n£10.95\n-\n0\n+\nChild\n£7.95\n"));
        AppHost.tap(perf.findViewById(R.id.performanceThreeDeeBar));
        assertEquals("3D Feature: 3D performances need 3D glasses, on sale at the box office or with your booking.",
                dialogTitle() + ": " + dialogMessage());
        AppHost.tap(perf.findViewById(R.id.performanceSpecialBar));
        assertEquals("Parent and Baby: Lights up, sound down, babies welcome.", dialogTitle() + ": " + dialogMessage());
        AppHost.tap(perf.findViewById(R.id.performanceInfoBar));
        assertEquals("Ticket Information: A booking fee of £0.10 per seat applies to online bookings.\n\n"
                + "You can book a maximum of 10 tickets per transaction.", dialogTitle() + ": " + dialogMessage());
        AppHost.tap(AppHost.dialog().findViewById(R.id.termsButtonGlyph));
        assertEquals("https://patronlegacy.example/terms", opened(perf).getDataString());

        // Two Adults at £10.95 give £21.90, and the Child added and then removed leaves the count
        // at 2.
        ticket(perf, "Adult", R.id.ticketItemPlusButton, 2);
        ticket(perf, "Child", R.id.ticketItemPlusButton, 1);
        ticket(perf, "Child", R.id.ticketItemMinusButton, 1);
        assertEquals("£21.90 | Booking fee: £2.19 | 2", summary(perf));

        tap(perf, "Book Now");
        assertTrue(AppHost.follow(perf) instanceof BookingDetails);
        // Book Now moves to BookingDetails, and the holds map then contains the selected
        // performance's handle.
        assertTrue(holds().containsKey(AppStore.getInstance(perf).selectedPerformance.getHandle()));
    }

    @Test
    public void ticketLimitsMixedSeatingAndLoyaltyTickets() throws Exception {
        Activity home = startHome(0);
        Activity perf = performance(home, "P1002");

        // With no tickets Book Now is refused; mixing a sofa with a standard seat is refused, and
        // the member ticket needs a valid card first.
        tap(perf, "Book Now");
        assertEquals("No Tickets: You have not selected any tickets.", dialogTitle() + ": " + dialogMessage());
        ticket(perf, "Adult", R.id.ticketItemPlusButton, 1);
        assertEquals("£10.95 | Booking fee: £0.75 | 1", summary(perf));
        ticket(perf, "Sofa for Two", R.id.ticketItemPlusButton, 1);
        assertEquals("Mixed Seating: You cannot mix different seat types in one booking.", dialogTitle() + ": " + dialogMessage());
        ticket(perf, "Legacy Gold Member", R.id.ticketItemPlusButton, 1);
        assertEquals("Validation Error: You must have a valid Legacy Card to book this ticket.", dialogTitle() + ": " + dialogMessage());

        card(perf, "123");
        assertEquals("Save Error: Legacy Card number must be 14 digits long.", dialogTitle() + ": " + dialogMessage());
        card(perf, "63350000000099");
        assertEquals("Validation Error: This card number is not recognised", dialogTitle() + ": " + dialogMessage());
        card(perf, "63350000000017");
        // Once the card is valid, the fee for the same Adult drops from £0.75 to £0.00. The member
        // ticket adds £5.95 (£16.90 - £10.95), and a second member ticket is refused.
        assertEquals("Legacy Card valid", text(perf, R.id.performanceLoyaltyText));
        assertEquals("£10.95 | Booking fee: £0.00 | 1", summary(perf));
        ticket(perf, "Legacy Gold Member", R.id.ticketItemPlusButton, 2);
        assertEquals("Legacy Card: You can only add 1 Legacy Card tickets to a booking.", dialogTitle() + ": " + dialogMessage());
        assertEquals("£16.90 | Booking fee: £0.00 | 2", summary(perf));

        // Nine more Adults on top of two tickets would make eleven, so the limit dialog shows and
        // the count stops at 10.
        ticket(perf, "Adult", R.id.ticketItemPlusButton, 9);
        assertEquals("Ticket Limit: You are only able to book 10  tickets for this performance.", dialogTitle() + ": " + dialogMessage());
        assertEquals("10", text(perf, R.id.performanceSummeryTicketCount));

        perf = performance(home, "P1009");
        // One family ticket counts as three seats at £12.00, and removing it takes the count back
        // to 0.
        ticket(perf, "Kids Club Family", R.id.ticketItemPlusButton, 1);
        assertEquals("£12.00 | Booking fee: £2.25 | 3", summary(perf));
        ticket(perf, "Kids Club Family", R.id.ticketItemMinusButton, 1);
        assertEquals("0", text(perf, R.id.performanceSummeryTicketCount));
    }

    @Test
    public void bookingFeeIsCappedAndNotChargedOnFeeFreeTickets() throws Exception {
        Activity home = startHome(0);
        Activity perf = performance(home, "P1010");
        ticket(perf, "Adult", R.id.ticketItemPlusButton, 10);
        // Ten Adults cost 10 x £10.95 = £109.50, but the fee is held at £3.00.
        assertEquals("£109.50 | Booking fee: £3.00 | 10", summary(perf));

        perf = performance(home, "P1003");
        card(perf, "63350000000017");
        ticket(perf, "Adult", R.id.ticketItemPlusButton, 1);
        ticket(perf, "Legacy Gold Member", R.id.ticketItemPlusButton, 1);
        // Here the Adult still pays the £0.75 fee and the member ticket adds none, giving a total
        // of £10.95 + £5.95 = £16.90.
        assertEquals("£16.90 | Booking fee: £0.75 | 2", summary(perf));
    }
}
