package com.gallavo.android.refind;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Lets the user pick a place by search, long press or dragging the marker. OK returns "lat", "lon"
 * and "title" as the activity result.
 */
public class MapActivity extends ActionBarActivity {
	AutoCompleteTextView Address;
	GoogleMap Map;
	ImageButton ok;
	Marker locationMarker;
	String title = "Current Location";
	LatLng location;
	AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		setContentView(R.layout.map_activity);
		setSupportProgressBarIndeterminateVisibility(true);
		setProgressBarIndeterminateVisibility(false);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.action_title);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		Map = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		ok = (ImageButton) findViewById(R.id.map_ok);
		Address = (AutoCompleteTextView) findViewById(R.id.search_txt);
		
		Map.getUiSettings().setZoomControlsEnabled(false);
		Map.getUiSettings().setZoomGesturesEnabled(true);
		
		// The start position comes from the "address" extra first, then the last saved search
		// text, then the "lat"/"lon" extras, which default to 0,0 when missing.
		String tmp = getIntent().getStringExtra("address");
		if(tmp == null){
			tmp = Utility.getLastSearchTxt(this);
			if(tmp == null){
				//if no earlier search ..try to center on the location being remembered
				double lat = getIntent().getDoubleExtra("lat", 0.0);
				double lon = getIntent().getDoubleExtra("lon", 0.0);
				location = new LatLng(lat, lon);
				// In this branch the marker is created at once; otherwise searchLocation creates
				// it once a search resolves, or the first long press does.
				locationMarker = Map.addMarker(new MarkerOptions().position(location).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon)).title(title));
				updateAddress();
				Map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
			}else{
				//if some earlier search was present
				Address.setText(tmp);
				searchLocation(tmp);
			}
		}else{
			//if it was opened with an address given
			searchLocation(tmp);
		}
		
		SQLiteHandler handler = new SQLiteHandler(this);
		String []array = handler.getAllSearchHistory();
		if(array != null){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this,android.R.layout.simple_list_item_1,array);
			adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			Address.setAdapter(adapter);
		}
		
		//setting up listener for map long press
		Map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng loc) {
				location = loc;
				// Before any search has resolved there is no marker yet, so the first long press makes it.
				if(locationMarker == null)
					locationMarker = Map.addMarker(new MarkerOptions().position(loc).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon)).title(title));
				else
					locationMarker.setPosition(loc);
				Map.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 15.0f));
				updateAddress();
			}
		});
		
		//setting up listener for marker drag
		Map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			
			@Override
			public void onMarkerDragStart(Marker marker) {
				
			}
			
			@Override
			public void onMarkerDragEnd(Marker marker) {
				location = marker.getPosition();
				updateAddress();
			}
			
			@Override
			public void onMarkerDrag(Marker marker) {
				
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// location stays null until a search resolves, a long press or the lat/lon branch
				// has set it, so OK does nothing before then.
				if(location != null){
					Intent data = new Intent();
					data.putExtra("lat", location.latitude);
					data.putExtra("lon", location.longitude);
					if(title != null)
						data.putExtra("title", title);
					setResult(MainActivity.RESULT_OK, data);
					finish();
				}
			}
		});
		
		Address.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // For IME actions the event is null, so it is checked before reading the key code.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                	// Empty text starts no search, nor does the key-up of an Enter whose key-down
                	// searched, but the action is still reported as handled.
                	if(Address.getText().length() > 0 && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                		searchLocation(Address.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
		
		//setting the advertisement
		adView = (AdView) findViewById(R.id.ad_layout);
		// The emulator is registered as a test device for ads.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
		
	}
	
	/**
	 * Geocodes on a worker thread and posts the map and marker changes back with runOnUiThread,
	 * because views must be touched on the main thread. location and title change there too, only
	 * once the search resolves, so OK meanwhile returns what the marker shows.
	 */
	void searchLocation(final String adrs){
		if(Utility.isOnline(MapActivity.this)){
			//if internet connection is available
			setProgressBarIndeterminateVisibility(true);
			Thread t = new Thread(new Runnable() {	
				@Override
				public void run() {
					final LatLng found = Utility.getLocationfromAddress(adrs);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(found != null){
								location = found;
								title = adrs;
								if(locationMarker == null){
									locationMarker = Map.addMarker(new MarkerOptions().position(location).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon)).title(title));
								}else{
									locationMarker.setPosition(location);
									locationMarker.setTitle(title);
								}
								//after user search..update the address
								updateAddress();
								Map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
							}else{
								//if address could not be resolved, the marker and the picked point stay as they were
								Toast.makeText(getApplicationContext(), "Could not resolve location", Toast.LENGTH_SHORT).show();
							}
							// The spinner is hidden on both success and failure.
							setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			});
			t.start();
			// The text is saved as the last search and added to history as soon as the thread
			// starts, whether or not it later resolves.
			Utility.setlastSearchText(this,adrs); //saving the address
			new SQLiteHandler(this).InsertSearchHistory(adrs); //saving to history
		}else{
			Toast.makeText(this, "No internet connection availables. Can't search.", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Reverse-geocodes location on a worker thread and shows the result as the marker title. The
	 * same title is what OK returns; an address that comes back after another point was chosen is
	 * dropped.
	 */
	void updateAddress(){
		final LatLng loc = location;
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final String address = Utility.getAdressfromLocation(loc.latitude, loc.longitude);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(loc.equals(location)){
							title = address;
							locationMarker.setTitle(title);
						}
					}
				});
			}
		});
		t.start();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// The ad view follows the activity's pause, resume and destroy.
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
	@Override
	protected void onStart(){
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
}
