/*
 * Drives the seat plan screen under Robolectric at a fixed screen size. Each test starts the app
 * at the first cinema and books tickets for one performance with the shared Steps helpers. It then
 * taps seats by their tag ids and checks the "Your seats" label, the dialogs, the drawn seat size
 * and the ticketing server's holds. The first test moves the held pair, zooms, opens help and goes
 * on. The second checks the seating rules and that Cancel releases the hold.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import host.AppHost;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The seat plan (P1003, PLAN1: row A seats 2-7 between wheelchair spaces, row C, the sofas of row E). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w412dp-h915dp")
public class SeatPlanTest {

    /**
     * Adult books two tickets and any other type books one. The "Sofa for Two" plan below still
     * names two seats, Row E Seats 5,6.
     */
    static Activity seatPlan(Activity home, String ticket) throws Exception {
        return bookNow(home, "P1003", ticket, ticket.equals("Adult") ? 2 : 1);
    }

    /** Taps the seat with this id in the plan. */
    static void seat(Activity plan, int id) {
        // Seats are found among the direct children of the plan view, not deeper.
        ViewGroup seats = plan.findViewById(R.id.seatPlanSeatPlan);
        for (int i = 0; i < seats.getChildCount(); i++) {
            // The id is boxed so that it compares by equals with an Integer tag. A child with no
            // tag, or a tag of another type, never matches.
            if (Integer.valueOf(id).equals(seats.getChildAt(i).getTag())) {
                AppHost.tap(seats.getChildAt(i));
                return;
            }
        }
        // Fails the test when no child carries the id, rather than tapping nothing.
        throw new AssertionError("no seat " + id);
    }

    /** The drawn size of the plan's first seat (its first child is row A's label). */
    static int seatSize(Activity plan) {
        // The width of child 1 is read, so this holds only while child 0 stays the row label.
        return ((ViewGroup) plan.findViewById(R.id.seatPlanSeatPlan)).getChildAt(1).getLayoutParams().width;
    }

    @Test
    public void movesTheHeldSeatsZoomsAndGoesOn() throws Exception {
        Activity plan = seatPlan(startHome(0), "Adult");
        assertEquals("Your seats: Row A Seats 3,4", text(plan, R.id.seatPlanYourSeats));

        // The label reads printed seat numbers, so tapping id 4 can show Seats 5,6.
        seat(plan, 4);
        assertEquals("Your seats: Row A Seats 5,6", text(plan, R.id.seatPlanYourSeats));
        // The hold is looked up under the handle of the selected performance, so moving seats
        // keeps the same handle held on the server.
        assertTrue(holds().containsKey(AppStore.getInstance(plan).selectedPerformance.getHandle()));

        // Zoom in takes the seat from 20 to 30 and shows the zoom-out button. Zoom out brings it
        // back to 20.
        assertEquals(20, seatSize(plan));
        AppHost.tap(plan.findViewById(R.id.seatPlanZoomInButton));
        assertEquals(30, seatSize(plan));
        assertEquals(View.VISIBLE, plan.findViewById(R.id.seatPlanZoomOutButton).getVisibility());
        AppHost.tap(plan.findViewById(R.id.seatPlanZoomOutButton));
        assertEquals(20, seatSize(plan));

        AppHost.tap(plan.findViewById(R.id.seatPlanHelpButton));
        // Only the start of the help text is checked, so any lines added after "Wheelchair" still
        // pass.
        assertTrue(AppHost.text(plan.findViewById(R.id.seatPlanHelpLayout))
                .startsWith("Tap a free seat to move your seats there.\nSofa seats are booked in pairs.\nRestricted view seat.\nWheelchair"));
        AppHost.tap(plan.findViewById(R.id.seatPlanCloseButtonGlyph));
        assertEquals(View.GONE, plan.findViewById(R.id.seatPlanHelpLayout).getVisibility());

        tap(plan, "Next");
        assertTrue(AppHost.follow(plan) instanceof BookingDetails);
    }

    @Test
    public void seatsLeaveNoSingleSeatAndDoNotSplitSofas() throws Exception {
        Activity home = startHome(0);
        Activity plan = seatPlan(home, "Adult");

        // The dialog is read through the latest alert dialog, so each check must follow the tap
        // that raised it.
        seat(plan, 7);
        assertEquals("Not Available: There are not enough seats together here for your tickets.", dialogTitle() + ": " + dialogMessage());
        seat(plan, 23);
        assertEquals("Your seats: Row C Seats 3,4", text(plan, R.id.seatPlanYourSeats));
        seat(plan, 25);
        assertEquals("Your seats: Row C Seats 7,8", text(plan, R.id.seatPlanYourSeats));

        // Reuses the same home screen without a new process, so the Adult booking's state stays in
        // the app.
        plan = seatPlan(home, "Sofa for Two");
        seat(plan, 43);
        assertEquals("Not Available: You cannot split seats across linked seats. Please select different seats.", dialogTitle() + ": " + dialogMessage());
        seat(plan, 44);
        assertEquals("Your seats: Row E Seats 5,6", text(plan, R.id.seatPlanYourSeats));

        // The handle is read before Cancel, because afterwards the page is finishing.
        String handle = AppStore.getInstance(plan).selectedPerformance.getHandle();
        tap(plan, "Cancel");
        AppHost.tap(AppHost.dialog().findViewById(R.id.deleteButtonGlyph));
        assertFalse(holds().containsKey(handle));
        assertTrue(plan.isFinishing());
    }
}
