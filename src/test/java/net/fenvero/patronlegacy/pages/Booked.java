package net.fenvero.patronlegacy.pages;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.booking.Booking2;
import net.fenvero.patronlegacy.booking.DateBucket;
import net.fenvero.patronlegacy.booking.DateGroup;

/**
 * A booking made the way the app makes one when an order succeeds (BookingConfirmation.handleResponse): the
 * performance from the loaded schedule as the showing being booked, then the app's own AppStore.addBooking.
 */
final class Booked {
    /**
     * Searches every day, standard performances before special ones, and books the first
     * performance whose code matches. The test fails if no performance matches.
     */
    static void add(Activity home, String performance, String audit, String altRef, int points) {
        AppStore store = AppStore.getInstance(home);
        for (DateBucket day : store.scheduleDays) {
            for (DateGroup group : day.filterItems("")) {
                List<Booking2> all = new ArrayList<>(group.getStandardPerformances());
                all.addAll(group.getSpecialPerformances());
                for (Booking2 perf : all) {
                    if (perf.getCode().equals(performance)) {
                        // The showing and the performance are set first, as the app has them set
                        // when an order succeeds.
                        store.pendingShowing = group.getFilm();
                        store.selectedPerformance = perf;
                        store.addBooking(audit, altRef, points, home);
                        return;
                    }
                }
            }
        }
        throw new AssertionError(performance + " is not in the schedule");
    }
}
