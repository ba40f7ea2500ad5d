/*
 * Drives a booking of performance P1010 through the details form into the confirmation page and on
 * to the order. The first test checks the ticket list and summary text and that the charge-fee row
 * is hidden, then places the order and checks the bookings page, its completion dialog, the listed
 * film and the last email the server recorded. The second books one ticket of each of two types
 * and checks each gets its own line in the emailed info.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import host.AppHost;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The confirmation summary and the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp")
public class BookingConfirmationTest {

    @Test
    public void showsTheSummaryPlacesTheOrderAndOpensBookings() throws Exception {
        Activity details = bookNow(startHome(0), "P1010", "Adult", 2);
        fill(details);
        tap(details, "Next");
        Activity confirmation = AppHost.follow(details);

        // Two Adult seats at £10.95 give £21.90; the summary then adds a £2.19 booking fee for a
        // total of £24.09.
        assertEquals("Adult\nx 2\n£21.90\n1 Seat @ £10.95\n2 Seats\n", AppHost.text(confirmation.findViewById(R.id.confirmationTicketList)));
        String summary = AppHost.text(confirmation.findViewById(R.id.confirmationMainContent));
        assertTrue(summary, summary.contains("2 tickets (2 Seats)\nYour seats: \nTicket cost: £21.90\nBooking fee: £2.19\nTotal cost: £24.09\n"
                + "Name on card\nAda Lovelace\nEmail address\nada@example.com\nTelephone\nN/A\nLegacy Card\nN/A\n"
                + "Card number\n411111******1111\nStart date (MM/YY)\nN/A\nExpiry date (MM/YY)\n12/30\nCVV code\n123\n"));
        assertEquals(View.GONE, confirmation.findViewById(R.id.confirmationSummeryChargeFee).getVisibility());

        AppHost.tap(confirmation.findViewById(R.id.confirmationNextButton));
        Activity bookings = AppHost.follow(confirmation);
        assertTrue(bookings instanceof BookingList);
        assertEquals("Booking Complete", dialogTitle());
        // The pattern captures the booking reference so the email below can be matched against the
        // same value the dialog showed.
        Matcher ref = Pattern.compile("Your booking was a success!\n\nBooking reference: (PL\\w+)\\.\n").matcher(dialogMessage());
        assertTrue(dialogMessage(), ref.matches());
        assertTrue(AppHost.text(bookings.findViewById(R.id.bookingsList)).contains("Dino Planet 3D\n"));
        // Reads the last entry of sentEmails, the one this order produced, and joins its alt
        // reference, address and seats for one comparison.
        Map<String, String> mail = AppHost.server().sentEmails().get(AppHost.server().sentEmails().size() - 1);
        assertEquals(ref.group(1) + " ada@example.com 2 Seats - Unallocated seating", mail.get("alt") + " " + mail.get("email") + " " + mail.get("seats"));
    }

    @Test
    public void eachTicketTypeHasItsOwnLineInTheBookingsInfo() throws Exception {
        Activity perf = performance(startHome(0), "P1010");
        // Tickets are picked on the performance page directly, because two types are needed and
        // bookNow takes a single type.
        ticket(perf, "Adult", R.id.ticketItemPlusButton, 1);
        ticket(perf, "Child", R.id.ticketItemPlusButton, 1);
        tap(perf, "Book Now");
        Activity details = AppHost.follow(perf);
        fill(details);
        tap(details, "Next");
        Activity confirmation = AppHost.follow(details);
        AppHost.tap(confirmation.findViewById(R.id.confirmationNextButton));
        AppHost.follow(confirmation);

        // Expects one line per ticket type, then a blank line before the total tickets line.
        String info = AppHost.server().sentEmails().get(AppHost.server().sentEmails().size() - 1).get("info");
        assertTrue(info, info.contains("\nAdult x 1\nChild x 1\n\nTotal tickets"));
    }
}
