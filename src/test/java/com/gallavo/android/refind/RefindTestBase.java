/*
 * A static block starts the geocoding server once per JVM and points Utility at it through the
 * refind.geocoder property. waitFor polls a condition and runs the main looper between tries,
 * because results from worker threads only reach the app when the looper runs. The other helpers
 * build fixes, take the intent out of a chooser, read the list's rows and store places directly
 * through SQLiteHandler.
 */
package com.gallavo.android.refind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import geocoder.GeocodeServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the geocoding stand-in on this machine, and a wait for the app's worker
 * threads, which post their results to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RefindTestBase {
	static {
		// A property that is already set keeps its value, so the tests can be pointed at another
		// server.
		if (System.getProperty("refind.geocoder") == null) {
			try {
				// start returns the base address that Utility.geocode puts in front of each query.
				System.setProperty("refind.geocoder", GeocodeServer.start(0, "stubs/geocoder/places.tsv"));
			} catch (Exception e) {
				// Wrapping the exception lets it out of the static initializer, so loading the
				// class fails with ExceptionInInitializerError.
				throw new RuntimeException(e);
			}
		}
	}

	static final String PARIS = "Champ de Mars, 5 Avenue Anatole France, 75007 Paris, France";
	static final String ROME = "Piazza del Colosseo, 1, 00184 Roma RM, Italy";

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds with a 10 ms sleep each, about five seconds, before the final assert
		// fails.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so a condition that became true on the last idle still passes.
		assertTrue(condition.call());
	}

	static Location location(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	/** The intent inside the chooser that the activity started last, whose title is checked. */
	static Intent chosen(Activity activity, String title) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The names that the list screen shows. */
	static List<String> rows(MainActivity activity) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < activity.lv.getAdapter().getCount(); i++)
			rows.add(((TextView) activity.lv.getAdapter().getView(i, null, activity.lv)).getText().toString());
		return rows;
	}

	static void savePlace(String name, double lat, double lon) {
		// Writes through the application context, so places saved before launch() show in the new
		// activity.
		new SQLiteHandler(RuntimeEnvironment.getApplication()).InsertPlace(name, location(lat, lon));
	}
}
