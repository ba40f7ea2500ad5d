/*
 * Launches the home page as a real start with no API URL property set. It checks that the
 * application class is A1_App, the store's circuit code is PLDEMO, the home layout is present and
 * the data-error dialog is showing.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.pages.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.AppHost;

import net.fenvero.patronlegacy.A1_App;
import net.fenvero.patronlegacy.AppStore;
import net.fenvero.patronlegacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Test
    public void startsThroughTheAppAndShowsHomeWithItsErrorDialog() throws Exception {
        // Clearing the property first keeps a URL left by another test's server from reaching this
        // launch.
        System.clearProperty("patronlegacy.apiUrl");
        AppHost.newProcess();

        MainPage page = AppHost.launch(MainPage.class);

        assertTrue(RuntimeEnvironment.getApplication() instanceof A1_App);
        assertEquals("PLDEMO", AppStore.getInstance(page).getCircuitCode());
        assertNotNull(page.findViewById(R.id.mainNowShowingText));
        assertNotNull(AppHost.dialog());
        assertEquals(page.getString(R.string.errorGettingData), dialogTitle());
    }
}
