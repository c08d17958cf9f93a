/*
 * Opens MapActivity with different intents and checks where the in-memory map's marker and camera
 * end up. Taps and drags are simulated by calling the listeners the activity set on the map's
 * public fields. Geocoding runs on worker threads against the local server, so most checks go
 * through waitForMarker, which polls until the marker has both the expected latitude and the
 * expected title. Searches go through the search action of the Address field and are kept both as
 * the last search and in a history list.
 */
package com.gallavo.android.refind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

public class MapActivityTest extends RefindTestBase {
	/**
	 * Titles that the local geocoding server gives for the points these tests use.
	 */
	static final String LONDON = "Westminster, London SW1A 0AA, UK";
	static final String BERLIN = "Pariser Platz, 10117 Berlin, Germany";
	MapActivity activity;

	void open(Intent intent) {
		activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
	}

	void openAtLondon() throws Exception {
		open(new Intent().putExtra("lat", 51.5007).putExtra("lon", -0.1246));
		waitForMarker(51.5007, LONDON);
	}

	void waitForMarker(double lat, String title) throws Exception {
		// Latitude is compared with ==, so the expected value must equal the marker's exactly,
		// with no tolerance.
		waitFor(() -> activity.locationMarker != null && activity.locationMarker.getPosition().latitude == lat
				&& title.equals(activity.locationMarker.getTitle()));
	}

	void search(String text) {
		activity.Address.setText(text);
		// onEditorAction with IME_ACTION_SEARCH runs the same handler as the search key on the
		// keyboard.
		activity.Address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void opensAtTheAddressElseTheLastSearchElseThePoint() throws Exception {
		openAtLondon();
		assertEquals(51.5007, activity.Map.cameraTarget.latitude, 1e-9);

		// The address wins over the lat extra, so the marker ends at Rome, not London.
		open(new Intent().putExtra("address", "Colosseo").putExtra("lat", 51.5007));
		waitForMarker(41.8902, ROME);

		// Without an address, the last search (Colosseo, from the open above) is used ahead of the
		// point.
		open(new Intent().putExtra("lat", 51.5007).putExtra("lon", -0.1246));
		assertEquals("Colosseo", activity.Address.getText().toString());
		waitForMarker(41.8902, ROME);
	}

	@Test
	public void searchMovesTheMarkerAndIsKept() throws Exception {
		openAtLondon();
		search("pariser platz BERLIN");
		waitForMarker(52.5163, BERLIN);
		assertEquals(52.5163, activity.Map.cameraTarget.latitude, 1e-9);
		// The last search keeps the text as typed, while the history checked below holds it in
		// lower case.
		assertEquals("pariser platz BERLIN", Utility.getLastSearchTxt(activity));

		search("Atlantis");
		// A failed search toasts and leaves the marker at the Berlin point and title.
		waitFor(() -> ShadowToast.showedToast("Could not resolve location"));
		assertEquals(52.5163, activity.locationMarker.getPosition().latitude, 1e-9);
		assertEquals(BERLIN, activity.locationMarker.getTitle());

		// With no active network Utility.isOnline is false, so the search stops before any request
		// and the toast is already there without waiting.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search("Colosseo");
		assertEquals("No internet connection availables. Can't search.", ShadowToast.getTextOfLatestToast());

		open(new Intent());
		// The history holds only the two searches made online, in order and in lower case.
		// Colosseo, which was refused offline, is missing from it.
		ListAdapter history = activity.Address.getAdapter();
		assertEquals(2, history.getCount());
		assertEquals("pariser platz berlin", history.getItem(0));
		assertEquals("atlantis", history.getItem(1));
	}

	@Test
	public void aLongPressOrADragMovesAndRetitlesTheMarker() throws Exception {
		openAtLondon();
		// Calls the listener the activity registered, as a long press on the map would.
		activity.Map.longClickListener.onMapLongClick(new LatLng(48.85, 2.29));
		waitForMarker(48.85, PARIS);
		assertEquals(48.85, activity.Map.cameraTarget.latitude, 1e-9);

		Marker marker = activity.locationMarker;
		// Moving the marker and then calling onMarkerDragEnd plays out a drag.
		marker.setPosition(new LatLng(41.89, 12.49));
		activity.Map.markerDragListener.onMarkerDragEnd(marker);
		waitForMarker(41.89, ROME);
		assertEquals(41.89, activity.location.latitude, 1e-9);

		// A long press after a failed first search puts the marker there.
		open(new Intent().putExtra("address", "Atlantis"));
		waitFor(() -> ShadowToast.showedToast("Could not resolve location"));
		activity.Map.longClickListener.onMapLongClick(new LatLng(48.85, 2.29));
		waitForMarker(48.85, PARIS);
	}

	@Test
	public void okReturnsThePointAndItsTitle() throws Exception {
		openAtLondon();
		activity.findViewById(R.id.map_ok).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(51.5007, data.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(-0.1246, data.getDoubleExtra("lon", 0), 1e-9);
		assertEquals(LONDON, data.getStringExtra("title"));

		// While a search is still resolving, OK returns the point and title that the marker shows.
		openAtLondon();
		activity.Map.longClickListener.onMapLongClick(new LatLng(48.85, 2.29));
		waitForMarker(48.85, PARIS);
		// Records the threads alive before the search, so the loop joins only the worker the
		// search starts, which gets a default name of the form Thread-N.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		search("Colosseo");
		for (Thread worker : Thread.getAllStackTraces().keySet())
			if (!before.contains(worker) && worker.getName().startsWith("Thread-"))
				worker.join();
		// The worker has finished, but its result is still queued on the main looper, which has
		// not been idled, so the marker still shows Paris when OK is pressed.
		activity.findViewById(R.id.map_ok).performClick();
		data = shadowOf(activity).getResultIntent();
		assertEquals(48.85, data.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(PARIS, data.getStringExtra("title"));
	}
}
