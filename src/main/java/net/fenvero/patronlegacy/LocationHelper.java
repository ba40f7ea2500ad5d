/*
 * Picks the newest last-known location across the enabled providers once, when the helper is
 * built, then answers queries about it and can open the system location settings screen. No
 * updates are requested, so the held location stays as it was found at construction.
 */
package net.fenvero.patronlegacy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationHelper {
	private Activity activity;
	private Location location;

	@SuppressLint("MissingPermission")
	public LocationHelper(Activity activity) {
		this.activity = activity;
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Without location permission no provider is queried and the location stays null, so
		// hasLocation reports false.
		if (AppUtils.hasLocationPermission(activity)) {
			for (String provider : manager.getProviders(true)) {
				Location last = manager.getLastKnownLocation(provider);
				// Keeps the fix with the greatest timestamp; a provider with no cached fix returns
				// null and is skipped.
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		}
	}

	public boolean hasLocation() {
		return location != null;
	}

	/**
	 * Precondition: hasLocation must be true, since the location field is null otherwise and this
	 * dereference would throw.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public void promptEnableLocation() {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
