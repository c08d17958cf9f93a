/*
 * Takes a view intent whose data URI carries name, lat and lon query parameters, shows the name in
 * an editable field and offers three actions: save the point, navigate to it, or pick it again on
 * a map. If the GPS provider is on, a Locator callback keeps storing the device position in
 * currentLocation, which Navigate uses as the start point. Save writes the point to
 * SQLiteHandler's places table under the edited name and then opens MainActivity. A MapActivity
 * result replaces the coordinates and the name. A counter in shared preferences, raised by Save
 * and Navigate, stops the hint toast after four uses.
 */
package com.gallavo.android.refind;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ReceiverActivity extends ActionBarActivity {
	
	
	/**
	 * Request code passed to startActivityForResult for MapActivity; onActivityResult only applies
	 * results that carry this code.
	 */
	final int MAP_ACTIVITY_CODE = 1334;
	
	ImageButton Save,Navigate,Map;	
	EditText placeName;
	Toast UniversalToast;
	String Place;
	/**
	 * The point being saved or navigated to: first parsed from the URI, then overwritten by any
	 * map pick.
	 */
	double Latitude,Longitude;
	Context context;
	Locator locator;
	Locator.LocationResult result;
	Location currentLocation = null;
	ActionBar actionBar;
	int helpCount;
	AdView adView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intent);
		setSupportProgressBarIndeterminateVisibility(true);
		context = this;
		actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.action_title);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        setProgressBarIndeterminateVisibility(false);
        placeName = (EditText)findViewById(R.id.texttoRemember);
        result = new Locator.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				// Keeps only the latest fix; Navigate reads it whenever it is clicked.
				currentLocation = location; 
			}
		};
        
        locator = new Locator();
		if(isGPSon()){
			// When GPS is off no update is requested, so currentLocation stays null and Navigate
			// falls back to "0,0".
			locator.getLocation(context, result, currentLocation);
		}
		
		Intent intent = getIntent();
        Uri data = intent.getData();
        
        Place = data.getQueryParameter("name");
        placeName.setText(Place);
        try {
			// A missing parameter makes parseDouble throw, just as malformed text does; the catch
			// below handles both cases.
			Latitude = Double.parseDouble(data.getQueryParameter("lat"));
			Longitude = Double.parseDouble(data.getQueryParameter("lon"));
		} catch (Exception e) {
			showToastMessage("Unable to use location as it is invalid");
			finish();
		}
        
        SharedPreferences pref = getSharedPreferences("com.gallavo.android.refind", MODE_PRIVATE);
		// The hint below shows while the count is 0 to 3, so it appears on the first four openings
		// that come before any Save or Navigate increments.
		helpCount = pref.getInt("helpcount2", 0);
        
        if(helpCount < 4)
        	showToastMessage("Press Remember to save the location or press Navigate to navigate to it.");
        
        Save=(ImageButton)findViewById(R.id.save);
        Navigate = (ImageButton)findViewById(R.id.navigate);
        Map = (ImageButton)findViewById(R.id.map_btn);
        
        Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SQLiteHandler dbh = new SQLiteHandler(ReceiverActivity.this.context);
				Log.d("TST", ""+Place);
				// Uses an exact name lookup as an existence check, so each saved place name stays
				// unique.
				Location loc = dbh.getLocation(placeName.getText().toString());
				if(loc != null){
					showToastMessage("A location with this name already exists. Please choose another name.");
				}else{
					loc = new Location("gps");
					loc.setLatitude(Latitude);
					loc.setLongitude(Longitude);
					if(dbh.InsertPlace(placeName.getText().toString(), loc)){
						showToastMessage("Location saved");
						getSharedPreferences("com.gallavo.android.refind", MODE_PRIVATE).edit().putInt("helpcount2", ++helpCount).commit();
						Intent intent = new Intent(context,MainActivity.class);
						// MainActivity receives mode 1 as an extra.
						intent.putExtra("mode", 1);
						startActivity(intent);
						finish();
					}else{
						showToastMessage("Unable to save location. Please try again later. If problem persists close ReFind and open it again.");
					}
				}
			}
		});
       Navigate.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getSharedPreferences("com.gallavo.android.refind", MODE_PRIVATE).edit().putInt("helpcount2", ++helpCount).commit();
			// Start point used when no fix has arrived yet.
			String CurrentLocation= "0,0";
			if(currentLocation != null)
			CurrentLocation= currentLocation.getLatitude()+","+currentLocation.getLongitude();
			Intent navIntent=new Intent(Intent.ACTION_VIEW ,
			Uri.parse("geo:"+CurrentLocation+"?q="+Latitude+","+Longitude+" ("+Uri.encode(Place)+")"));
			startActivity(Intent.createChooser(navIntent, "Choose which navigation app to use"));
		}
	});
       
       Map.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,MapActivity.class);
			intent.putExtra("lat", Latitude);
			intent.putExtra("lon", Longitude);
			startActivityForResult(intent, MAP_ACTIVITY_CODE);
		}
	});
       
       adView = (AdView) findViewById(R.id.adwhirl_layout);
       AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
       adView.loadAd(adRequest);
	}
	
	/**
	 * Cancels any toast still showing before making a new one, so a fresh message replaces the old
	 * one instead of queuing behind it; every toast sits 20 px below the top centre.
	 */
	void showToastMessage(String message){
		Log.d("TOAST","CALLED");
		if(UniversalToast == null){
			UniversalToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			UniversalToast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 20);
		}
		else{
			UniversalToast.cancel();
			UniversalToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			UniversalToast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 20);
		}
		UniversalToast.show();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Stops the GPS updates started in onCreate once the activity is no longer visible.
		locator.CancelLocationUpdate();
		setProgressBarIndeterminateVisibility(false);
		EasyTracker.getInstance(this).activityStop(this);
	}
	@Override
	protected void onStart(){
		 super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		adView.pause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		adView.resume();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		adView.destroy();
	}

	boolean isGPSon(){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == MAP_ACTIVITY_CODE && resultCode == RESULT_OK){
        	
        	// Both coordinates default to 0.0 if missing, and the title may be null; MapActivity
        	// only omits it when its own title is null.
        	Latitude = data.getDoubleExtra("lat",0.0);
			Longitude = data.getDoubleExtra("lon", 0.0);
			String title = data.getStringExtra("title");
			placeName.setText(title);
        }
    }
}
