package net.fenvero.patronlegacy.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import net.fenvero.patronlegacy.A1_App;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Test
    public void startsThroughTheAppAndShowsHomeWithItsErrorDialog() throws Exception {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof A1_App);
        assertEquals("PLDEMO", AppStore.getInstance(page).getCircuitCode());
        assertNotNull(page.findViewById(R.id.mainNowShowingText));

        long end = System.currentTimeMillis() + 20000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(page.getString(R.string.errorGettingData), shadowOf(dialog).getTitle().toString());
    }
}
