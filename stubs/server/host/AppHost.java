// The app's host here (a stand-in for the device): Robolectric runs the app's activities. AppHost points the
// app at the ticketing stand-in (the system properties AppStore reads), starts the activities the app asks
// Android to start, and idles the main looper until the app's background requests have answered.
// Used by the start command (StartApp) and the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;
import net.fenvero.patronlegacy.pages.MainPage;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ticketing.TicketingServer;

public final class AppHost {
    private static TicketingServer server;
    private static TimeZone zone;

    /**
     * Starts the stand-in once per JVM and points the app's settings at it. The device's clock is put in a time
     * zone where it is about noon, so that the day's performances, set from the time the stand-in starts, all
     * fall on the same day whenever the tests run.
     */
    public static synchronized TicketingServer server() {
        if (server == null) {
            zone = TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour()));
            TimeZone.setDefault(zone);
            server = TicketingServer.start(0);
        }
        TimeZone.setDefault(zone);
        System.setProperty("patronlegacy.apiUrl", server.apiUrl());
        System.setProperty("patronlegacy.redirectUrl", server.paymentUrl());
        return server;
    }

    /** As a new app process: the AppStore singleton is built again, from the settings, on its next use. */
    public static void newProcess() throws ReflectiveOperationException {
        Field instance = AppStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static <T extends Activity> T launch(Class<T> page) {
        T activity = Robolectric.buildActivity(page).setup().get();
        settle();
        return activity;
    }

    /**
     * Starts the app from its launcher activity. A first start asks for a cinema: this chooses the one at
     * {@code cinema} in the app's own cinema list, as a user would. Returns the home screen.
     */
    public static Activity start(int cinema) throws ClassNotFoundException {
        Activity home = launch(MainPage.class);
        if (dialog() != null && dialog().findViewById(R.id.mainButtonCinemasGlyph) != null) {
            tap(dialog().findViewById(R.id.mainButtonCinemasGlyph));
            Activity cinemas = follow(home);
            ListView list = cinemas.findViewById(R.id.cinemasList);
            int position = cinema + list.getHeaderViewsCount();
            list.performItemClick(list.getChildAt(position), position, position);
            tap(dialog().findViewById(R.id.chooseCinemaButton));
            home = follow(cinemas);
        }
        return home;
    }

    /** Starts the activity that {@code from} last asked Android to start. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        settle();
        return activity;
    }

    /** Idles the main looper until no request is running and nothing is left to deliver. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || requestRunning() || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ApiRequest's AsyncTask.execute goes through SERIAL_EXECUTOR, which holds the task in mActive from its start until it
     * has run; the pool alone shows nothing while a worker thread is still starting.
     */
    private static boolean requestRunning() {
        try {
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a view, as a user would, and waits for what it starts. */
    public static void tap(View view) {
        view.performClick();
        settle();
    }

    /** What a screen shows: the text of its visible text views, one per line. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
