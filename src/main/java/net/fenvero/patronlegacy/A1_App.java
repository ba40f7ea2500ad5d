/*
 * On startup, gets the shared AppStore and logs its site code, using its circuit code as the log
 * tag.
 */
package net.fenvero.patronlegacy;

import android.app.Application;
import android.util.Log;

public class A1_App  extends Application {

	@Override
    public void onCreate() {
        super.onCreate();
		AppStore store = AppStore.getInstance(this);
        Log.d(store.getCircuitCode(), "Site: " + store.getSiteCode() );
    }
}
