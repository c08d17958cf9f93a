/*
 * Drives MainActivity under Robolectric through its list screen, its input screen and the place
 * menu. Each test checks what the switcher shows, along with the toasts, dialogs, started intents
 * and SQLiteHandler rows. Places are stored with savePlace before launch() so that the list shows
 * them. The helpers idle the main looper after each click because the app's handlers and dialogs
 * run there. Fixes come from the shadow LocationManager and addresses from the geocoding server
 * that RefindTestBase starts, so fix() waits until the geocoded name shows before it checks the
 * screen.
 */
package com.gallavo.android.refind;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends RefindTestBase {
	MainActivity activity;

	void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	List<String> rows() {
		return rows(activity);
	}

	int screen() {
		// The id of the switcher's current child, compared with R.id.list_layout or
		// R.id.input_layout.
		return activity.switcher.getCurrentView().getId();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs whatever the click posted to the main looper, such as showing a dialog,
		// before the test asserts.
		shadowOf(getMainLooper()).idle();
	}

	void fix(double lat, double lon, String address) throws Exception {
		// The simulated fix reaches the app's location listener. Its address arrives later from a
		// worker thread, so waitFor polls until PlaceName shows it.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(lat, lon));
		waitFor(() -> address.equals(activity.PlaceName.getText().toString()));
		assertEquals(R.id.input_layout, screen());
	}

	AlertDialog menuItem(int item) {
		// Taps the first row, which is the first place in the sorted list.
		activity.lv.performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// A negative item leaves the menu open and returns it. Otherwise the item is tapped and
		// the latest dialog is returned, which is still the menu when the item opens no dialog of
		// its own.
		if (item >= 0) {
			shadowOf(menu).clickOnItem(item);
			shadowOf(getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void opensWithPlacesSortedIgnoringCaseOrTheEmptyView() {
		launch();
		assertEquals(R.id.list_layout, screen());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
		assertEquals("Choose a location from the list", ShadowToast.getTextOfLatestToast());

		savePlace("beta", 1, 1);
		savePlace("Alpha", 2, 2);
		savePlace("gamma", 3, 3);
		// With helpcount at 10, the next launch shows no help toast, as the final count checks.
		activity.getSharedPreferences("com.gallavo.android.refind", 0).edit().putInt("helpcount", 10).commit();
		// Clears the toast from the first launch so that shownToastCount counts only the second
		// launch.
		ShadowToast.reset();
		launch();
		// The places were inserted as beta, Alpha, gamma, so the list order comes from sorting,
		// not from insertion.
		assertEquals(Arrays.asList("Alpha", "beta", "gamma"), rows());
		assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void rememberPollsThenSavesTheNamedFix() throws Exception {
		launch();
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Turning GPS off is enough to bring up the dialog for disabled providers in this setup.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(R.id.remember);
		assertEquals("GPS and WiFi are disabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(R.id.remember);
		assertEquals("Waiting for location using GPS", ShadowToast.getTextOfLatestToast());
		// Advancing by Locator's 30000 ms TIMEOUT runs its fallback without a fix, and the app
		// reports the location as unavailable.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("Your current location is temporarily unavailable.", ShadowToast.getTextOfLatestToast());
		// A new press after the timeout starts another wait, which stays on the list screen until
		// the fix below arrives.
		click(R.id.remember);
		assertEquals(R.id.list_layout, screen());
		fix(48.8584, 2.2945, PARIS);
		// The spaces around the name check that it is trimmed before saving, since the row and the
		// lookup use plain "Eiffel Tower".
		activity.PlaceName.setText(" Eiffel Tower ");
		click(R.id.remember);
		assertTrue(ShadowToast.showedToast("Location saved"));
		assertEquals(R.id.list_layout, screen());
		assertEquals(Arrays.asList("Eiffel Tower"), rows());
		// The 1e-9 delta allows for rounding of the double as it passes through the database.
		assertEquals(2.2945, new SQLiteHandler(activity).getLocation("Eiffel Tower").getLongitude(), 1e-9);

		click(R.id.remember);
		fix(41.8902, 12.4922, ROME);
		// This name is already saved, so the save is refused with a toast and the Rome fix is not
		// stored.
		activity.PlaceName.setText("Eiffel Tower");
		click(R.id.remember);
		assertEquals("A location with this name already exists. Please choose another name.", ShadowToast.getTextOfLatestToast());
		// An empty name keeps the input screen, and the database still holds only the first place.
		activity.PlaceName.setText("");
		click(R.id.remember);
		assertEquals(R.id.input_layout, screen());
		assertEquals(Arrays.asList("Eiffel Tower"), new SQLiteHandler(activity).getLocations());
	}

	@Test
	public void refindAndBackReturnToTheListAndDropTheFix() throws Exception {
		launch();
		// Pass 0 leaves through the refind button and pass 1 through Back. Both must return to the
		// list and clear currentLocation.
		for (int way = 0; way < 2; way++) {
			click(R.id.remember);
			assertEquals(R.id.list_layout, screen());
			fix(48.8584, 2.2945, PARIS);
			if (way == 0)
				click(R.id.refind);
			else
				activity.onBackPressed();
			assertEquals(R.id.list_layout, screen());
			assertNull(activity.currentLocation);
		}
	}

	@Test
	public void theMapPicksThePlaceToSave() {
		launch();
		activity.PlaceName.setText("Colosseo");
		click(R.id.map_btn);
		// getNextStartedActivity pops the intent that the map button started.
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("Colosseo", map.getStringExtra("address"));

		// receiveResult passes this answer to the activity's result handling, as if MapActivity
		// had finished with RESULT_OK.
		shadowOf(activity).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra("lat", 41.8902).putExtra("lon", 12.4922).putExtra("title", ROME));
		assertEquals(R.id.input_layout, screen());
		assertEquals(ROME, activity.PlaceName.getText().toString());
		// Remember then saves the place under the title the map returned, at the map's
		// coordinates.
		click(R.id.remember);
		assertEquals(41.8902, new SQLiteHandler(activity).getLocation(ROME).getLatitude(), 1e-9);
	}

	@Test
	public void tappingARowOpensItsMenu() {
		savePlace("My Car", 48.8584, 2.2945);
		launch();
		// -1 opens the menu without tapping an item.
		AlertDialog menu = menuItem(-1);
		assertEquals("My Car", shadowOf(menu).getTitle());
		assertEquals("[Share, Rename, Delete, Navigate]", Arrays.toString(shadowOf(menu).getItems()));
	}

	@Test
	public void shareSendsThePlacesLink() {
		savePlace("My Car", 48.8584, 2.2945);
		launch();
		menuItem(0);
		Intent send = chosen(activity, "Share location");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The space in the name becomes an underscore in the link, and the link is followed by a
		// newline in the shared text.
		assertTrue(text.contains(" https://share.example/?name=My_Car&lat=48.8584&lon=2.2945\n"));
	}

	@Test
	public void renameChangesTheNameOnOkOnly() {
		savePlace("My Car", 48.8584, 2.2945);
		launch();
		AlertDialog rename = menuItem(1);
		assertEquals("Enter a new name for My Car", shadowOf(rename).getTitle());
		EditText input = (EditText) shadowOf(rename).getView();
		assertEquals("My Car", input.getText().toString());
		input.setText("Bike");
		// OK renames the place. The rows are read after idling so that the list has refreshed.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("Bike"), rows());

		rename = menuItem(1);
		((EditText) shadowOf(rename).getView()).setText("Boat");
		// Cancel keeps Bike, although Boat was typed.
		rename.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("Bike"), rows());
	}

	@Test
	public void deleteRemovesThePlaceOnlyWhenConfirmed() {
		savePlace("My Car", 48.8584, 2.2945);
		launch();
		// The negative button of the delete confirmation leaves the place in the list.
		menuItem(2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList("My Car"), rows());

		AlertDialog confirm = menuItem(2);
		assertEquals("Do you want to delete this location?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList(), rows());
		assertNull(new SQLiteHandler(activity).getLocation("My Car"));
	}

	@Test
	public void navigateOpensAGeoIntentToThePlace() {
		savePlace("My Car", 48.8584, 2.2945);
		launch();
		menuItem(3);
		Intent geo = chosen(activity, "Choose which navigation app to use");
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The start point is 0,0 here, and the space in the name is percent-encoded as %20.
		assertEquals("geo:0,0?q=48.8584,2.2945 (My%20Car)", geo.getData().toString());
	}
}
