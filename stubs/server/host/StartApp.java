// The start command: `mvn -q test -Dtest=StartApp`. Starts the ticketing stand-in, then the app as its host
// (Robolectric) runs it: MainPage through A1_App. A first start asks for a cinema; this answers with the first
// one in the app's own cinema list, as a user would, and prints what the home screen then shows.
package host;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startStandIn() {
        System.out.println("Ticketing stand-in: " + AppHost.server().apiUrl());
    }

    @Test
    public void start() throws Exception {
        Activity home = AppHost.start(0);
        System.out.println("\n== Home screen ==\n" + AppHost.text(home.getWindow().getDecorView()));
    }
}
