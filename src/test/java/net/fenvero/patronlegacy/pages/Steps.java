package net.fenvero.patronlegacy.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import host.AppHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.booking.Booking2;

import ticketing.TicketingServer;

/**
 * Steps the pages tests share: starting the app, entering a performance, finding and tapping what a screen shows, typing,
 * the latest dialog, and the stand-in's holds.
 */
final class Steps {

    /** Starts the app afresh against the stand-in at the cinema at this index of its list; returns the home screen. */
    static Activity startHome(int cinema) throws Exception {
        // This runs before newProcess, so the system properties point at the server before
        // AppStore is rebuilt.
        AppHost.server();
        AppHost.newProcess();
        return AppHost.start(cinema);
    }

    /** Starts the app at the first cinema and taps this button of the home screen; returns the page it opens. */
    static Activity openFromHome(int button) throws Exception {
        Activity home = startHome(0);
        AppHost.tap(home.findViewById(button));
        return AppHost.follow(home);
    }

    /**
     * Opens a performance as a user finds it: from the home screen the Movies list, then Event Cinema, each film's Event
     * details in turn, until one lists the performance; tapping its row starts Performance details.
     */
    static Activity performance(Activity home, String code) throws Exception {
        // Movies are searched first, then Live. Both are opened from the same home screen.
        for (int button : new int[] {R.id.mainButtonMoviesGlyph, R.id.mainButtonLive}) {
            AppHost.tap(home.findViewById(button));
            Activity events = AppHost.follow(home);
            ListView films = events.findViewById(R.id.eventsList);
            // getChildAt indexes rows that are laid out, which matches the list position only
            // while the list is scrolled to the top. Row 0 is never opened.
            for (int row = 1; row < films.getCount(); row++) {
                films.performItemClick(films.getChildAt(row), row, row);
                Activity details = AppHost.follow(events);
                // Performance rows only exist once the page has drawn, so let it draw before
                // searching.
                frames();
                // Each performance row is tagged with its Booking2.
                for (View perf : tagged(details.findViewById(R.id.eventPerformancesList), Booking2.class)) {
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
        // Advances the paused main looper's clock by 100 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The visible view showing exactly this text (a button, a label). */
    static View view(View root, String text) {
        // An invisible view and all its children are skipped, so a hidden view with the same text
        // is never matched.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Only an exact match counts. The first match, depth-first, wins.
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
        // Rows laid out on the next frames must exist before the search.
        frames();
        View button = view(page.getWindow().getDecorView(), text);
        if (button == null) throw new AssertionError("no " + text + " on " + page);
        AppHost.tap(button);
    }

    /** Taps + (or -) on a ticket type's cell, times times. */
    static void ticket(Activity perf, String name, int button, int times) {
        for (int i = 0; i < times; i++) {
            frames();
            // The cell is the label's grandparent. An unknown ticket name gives null from view and
            // fails here.
            View cell = (View) view(perf.findViewById(R.id.performanceTicketList), name).getParent().getParent();
            AppHost.tap(cell.findViewById(button));
        }
    }

    /** Opens a performance, adds count tickets of this type and taps Book Now; returns the page that follows. */
    static Activity bookNow(Activity home, String perfCode, String ticket, int count) throws Exception {
        Activity perf = performance(home, perfCode);
        ticket(perf, ticket, R.id.ticketItemPlusButton, count);
        tap(perf, "Book Now");
        return AppHost.follow(perf);
    }

    /** Types into a field and leaves it, as the user does. */
    static void type(Activity page, int id, String text) {
        EditText edit = page.findViewById(id);
        edit.setText(text);
        // setText alone triggers none of the app's checks or saving. Losing focus does. A field
        // without a focus listener fails here.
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

    /** Types a Legacy Card number into the open card dialog and saves it. */
    static void saveCard(String number) {
        ((EditText) AppHost.dialog().findViewById(R.id.cardLoyaltyEdit)).setText(number);
        AppHost.tap(AppHost.dialog().findViewById(R.id.cardButtonGlyph));
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static String dialogTitle() {
        // The dialog is the latest one shown, which may be from an earlier step.
        return shadowOf(AppHost.dialog()).getTitle().toString();
    }

    static String dialogMessage() {
        return shadowOf(AppHost.dialog()).getMessage().toString();
    }

    static Intent opened(Activity activity) {
        // Each call consumes the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The seats the stand-in holds, by handle. */
    @SuppressWarnings("unchecked")
    static Map<String, ?> holds() throws ReflectiveOperationException {
        // The server's private field, read by name.
        Field holds = TicketingServer.class.getDeclaredField("holds");
        holds.setAccessible(true);
        return (Map<String, ?>) holds.get(AppHost.server());
    }

    static List<View> tagged(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        // The root itself is tested too.
        collect(root, view -> type.isInstance(view.getTag()), out);
        return out;
    }

    static void collect(View view, java.util.function.Predicate<View> match, List<View> out) {
        if (match.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, out);
        }
    }
}
