/*
 * Keeps one LocationListener and one timeout Runnable, and both call CancelLocationUpdate before
 * they reach the stored LocationResult, so whichever runs first stops the other. getLocation
 * cancels any earlier request before it stores the new result and fallback location, so a new call
 * replaces a pending request instead of adding a second one.
 */
package com.gallavo.android.refind;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks every location provider that is on (GPS, network) for updates. The first fix goes to the
 * LocationResult and stops the updates. When no fix comes within TIMEOUT the updates stop and the
 * LocationResult gets the location given to getLocation, which may be null.
 */
public class Locator {
	/**
	 * In milliseconds, so the fallback runs 30 seconds after getLocation when no provider delivers
	 * a fix.
	 */
	final private static int TIMEOUT = 30000;

	public interface LocationResult {
		void gotLocation(Location location);
	}

	LocationManager manager;
	LocationResult result;
	Location lastLocation;
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread whatever thread called
	 * getLocation.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			CancelLocationUpdate();
			result.gotLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	Runnable timeout = new Runnable() {
		@Override
		public void run() {
			CancelLocationUpdate();
			result.gotLocation(lastLocation);
		}
	};

	public void getLocation(Context context, LocationResult result, Location lastLocation) {
		CancelLocationUpdate();
		this.result = result;
		this.lastLocation = lastLocation;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A provider that is off is skipped. When both are off, nothing is requested and only the
		// timeout reports, with lastLocation.
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			// A time and distance of zero ask for every fix; the first one ends the request
			// anyway.
			if (manager.isProviderEnabled(provider))
				manager.requestLocationUpdates(provider, 0, 0, listener);
		}
		handler.postDelayed(timeout, TIMEOUT);
	}

	/**
	 * Stops the updates and the time limit without calling back; safe when nothing is pending.
	 */
	public void CancelLocationUpdate() {
		handler.removeCallbacks(timeout);
		// manager is null until the first getLocation, and that call cancels before it sets
		// manager, so the check is needed there.
		if (manager != null)
			manager.removeUpdates(listener);
	}
}
