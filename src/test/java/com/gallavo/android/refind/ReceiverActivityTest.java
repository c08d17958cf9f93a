/*
 * Opens ReceiverActivity with VIEW intents that carry share links and checks how it reads the name
 * and the coordinates, saves the place, navigates and takes a point from the map. A link whose
 * coordinates don't parse makes the activity toast and finish, while a valid link keeps it open.
 * navigate() returns the geo URI from the chooser that the navigate button starts.
 */
package com.gallavo.android.refind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ReceiverActivityTest extends RefindTestBase {
	/**
	 * The same form of link that the share item in MainActivityTest produces for My Car at these
	 * coordinates.
	 */
	static final String LINK = "https://share.example/?name=My_Car&lat=48.8584&lon=2.2945";

	ReceiverActivity open(String link) {
		return Robolectric.buildActivity(ReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
	}

	String navigate(ReceiverActivity activity) {
		activity.findViewById(R.id.navigate).performClick();
		return chosen(activity, "Choose which navigation app to use").getData().toString();
	}

	@Test
	public void aLinkShowsItsNameAndAnInvalidOneFinishes() {
		ReceiverActivity activity = open(LINK);
		// The package manager resolves a VIEW intent for this link to ReceiverActivity, so links
		// of this form open it.
		assertEquals(ReceiverActivity.class.getName(), activity.getPackageManager()
				.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)), 0).activityInfo.name);
		// The name is shown as it appears in the link, with its underscore.
		assertEquals("My_Car", activity.placeName.getText().toString());
		assertFalse(activity.isFinishing());

		activity = open("https://share.example/?name=My_Car&lat=north&lon=2.2945");
		assertTrue(ShadowToast.showedToast("Unable to use location as it is invalid"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void saveStoresThePlaceAndListsItOnce() {
		ReceiverActivity activity = open(LINK);
		activity.findViewById(R.id.save).performClick();
		assertTrue(activity.isFinishing());
		// Saving starts MainActivity, and launching it from that intent lists the place once.
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(Arrays.asList("My_Car"), rows(Robolectric.buildActivity(MainActivity.class, main).setup().get()));
		assertEquals(2.2945, new SQLiteHandler(activity).getLocation("My_Car").getLongitude(), 1e-9);

		// A second link with the same name and other coordinates is refused, and the stored
		// latitude is still the first one.
		activity = open("https://share.example/?name=My_Car&lat=1&lon=2");
		activity.findViewById(R.id.save).performClick();
		assertEquals("A location with this name already exists. Please choose another name.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(48.8584, new SQLiteHandler(activity).getLocation("My_Car").getLatitude(), 1e-9);
	}

	@Test
	public void navigateGoesFromTheFixToTheLinkedPlace() {
		ReceiverActivity activity = open(LINK);
		// With a fix, the geo URI starts from the fix instead of 0,0.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(41.8902, 12.4922));
		// Idling delivers the simulated fix to the activity before navigate is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("geo:41.8902,12.4922?q=48.8584,2.2945 (My_Car)", navigate(activity));
	}

	@Test
	public void aMapResultReplacesThePlace() {
		ReceiverActivity activity = open(LINK);
		activity.findViewById(R.id.map_btn).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		// The map starts at the point from the link.
		assertEquals(48.8584, map.getDoubleExtra("lat", 0), 1e-9);

		shadowOf(activity).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra("lat", 41.8902).putExtra("lon", 12.4922).putExtra("title", ROME));
		// The map's title replaces the shown name, yet navigation below still labels the place
		// My_Car, now at the new coordinates.
		assertEquals(ROME, activity.placeName.getText().toString());
		assertEquals("geo:0,0?q=41.8902,12.4922 (My_Car)", navigate(activity));
	}
}
