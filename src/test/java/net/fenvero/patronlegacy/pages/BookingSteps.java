package net.fenvero.patronlegacy.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import host.AppHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.booking.Booking2;

import ticketing.TicketingServer;

/** Steps the booking tests share: entering a performance, tapping what a screen shows, typing, and the stand-in's holds. */
final class BookingSteps {

    /**
     * Opens a performance as a user finds it: from the home screen the Movies list, then Event Cinema, each film's Event
     * details in turn, until one lists the performance; tapping its row starts Performance details.
     */
    static Activity performance(Activity home, String code) throws Exception {
        for (int button : new int[] {R.id.mainButtonMoviesGlyph, R.id.mainButtonLive}) {
            AppHost.tap(home.findViewById(button));
            Activity events = AppHost.follow(home);
            ListView films = events.findViewById(R.id.eventsList);
            for (int row = 1; row < films.getCount(); row++) {
                films.performItemClick(films.getChildAt(row), row, row);
                Activity details = AppHost.follow(events);
                frames();
                for (View perf : BrowseTest.tagged(details.findViewById(R.id.eventPerformancesList), Booking2.class)) {
                    if (((Booking2) perf.getTag()).getCode().equals(code)) {
                        AppHost.tap(perf);
                        return AppHost.follow(details);
                    }
                }
            }
        }
        throw new AssertionError("no performance " + code);
    }

    /** Lets the screen draw its next frames (lists lay out their rows then). */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The visible view showing exactly this text (a button, a label). */
    static View view(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(Activity page, String text) {
        frames();
        View button = view(page.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no " + text + " on " + page);
        AppHost.tap(button);
    }

    /** Taps + (or -) on a ticket type's cell, times times. */
    static void ticket(Activity perf, String name, int button, int times) {
        for (int i = 0; i < times; i++) {
            frames();
            View cell = (View) view(perf.findViewById(R.id.performanceTicketList), name).getParent().getParent();
            AppHost.tap(cell.findViewById(button));
        }
    }

    /** Types into a field and leaves it, as the user does. */
    static void type(Activity page, int id, String text) {
        EditText edit = page.findViewById(id);
        edit.setText(text);
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    /** Fills the booking details form with a name, an e-mail address and a card that pays. */
    static void fill(Activity details) {
        type(details, R.id.bookingItemNameEdit, "Ada Lovelace");
        type(details, R.id.bookingItemEmailEdit, "ada@example.com");
        type(details, R.id.bookingItemCardEdit, "4111111111111111");
        type(details, R.id.bookingItemExpiryEdit, "12");
        type(details, R.id.bookingItemExpiryEdit2, "30");
        type(details, R.id.bookingItemCVVEdit, "123");
    }

    static String shown(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static String dialogTitle() {
        return shadowOf(AppHost.dialog()).getTitle().toString();
    }

    static String dialogMessage() {
        return shadowOf(AppHost.dialog()).getMessage().toString();
    }

    /** The seats the stand-in holds, by handle. */
    @SuppressWarnings("unchecked")
    static Map<String, ?> holds() throws ReflectiveOperationException {
        Field holds = TicketingServer.class.getDeclaredField("holds");
        holds.setAccessible(true);
        return (Map<String, ?>) holds.get(AppHost.server());
    }
}
