/*
 * Runs the main screen, which swaps between a list of saved places and an input view for naming a
 * position. Remember either shows the input view for a fix already held, starts a Locator request
 * whose callback fills currentLocation, or saves the typed name with that position through
 * SQLiteHandler. A point picked in MapActivity can also fill currentLocation. Tapping a list row
 * stores selectedPosition and opens a CustomDialog whose callbacks share, rename, delete or
 * navigate to that entry. The polling flag, currentLocation and selectedPosition are state shared
 * by these handlers, and helpCount, kept in shared preferences, limits how long hint toasts keep
 * appearing.
 */
package com.gallavo.android.refind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity implements android.view.View.OnClickListener,CustomDialog.onDialogButtonClick {
	
	/**
	 * Request code that lets onActivityResult tell results returned by MapActivity apart from
	 * other results.
	 */
	final private static int MAP_ACTIVITY_CODE = 1334;
	final private static int TIME_INTERVAL = 180000;
	
	ViewSwitcher switcher;
	ListView lv;
	ImageButton Remember,Refind,MapButton;
	EditText PlaceName;
	Context context;
	
	ArrayList<String> ListItems;
	Animation LeftIn,Leftout,Rightin,Rightout;
	ActionBar actionBar;
	
	Locator locator;
	Locator.LocationResult result;
	/**
	 * True while a Locator request is outstanding; pollLocation will not start another, and
	 * gotLocation and onPause clear it.
	 */
	boolean polling = false;
	boolean firstTime = true;
	/**
	 * Position waiting to be saved, set by the Locator callback or by the map result; it is reset
	 * to null after a save and whenever the user returns to the list.
	 */
	Location currentLocation=null;
	/**
	 * Index into ListItems of the entry the dialogs act on; -1 means no entry is selected.
	 */
	int selectedPosition=-1;
	AdView adView;
	/**
	 * One toast is kept here so that each new message cancels the one still on screen instead of
	 * queueing behind it.
	 */
	Toast UniversalToast;
	/**
	 * Count of completed saves, renames, deletes and navigations, persisted under "helpcount";
	 * hint toasts appear only while it is below 10.
	 */
	int helpCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);
		setSupportProgressBarIndeterminateVisibility(true);
		context=this;
		actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.action_title);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		
		setProgressBarIndeterminateVisibility(false);
		switcher=(ViewSwitcher) findViewById(R.id.viewSwitcher);
		lv=(ListView) findViewById(R.id.list);		
		Remember=(ImageButton) findViewById(R.id.remember);
		Refind=(ImageButton) findViewById(R.id.refind);
		MapButton=(ImageButton) findViewById(R.id.map_btn);
		PlaceName=(EditText) findViewById(R.id.texttoRemember);
		TextView emp = ((TextView)findViewById(R.id.emptyView));
		emp.setGravity(Gravity.CENTER);
		lv.setEmptyView(emp);
		
		// Callback handed to Locator.getLocation; all view changes are posted through
		// runOnUiThread, so they run on the UI thread whichever thread delivers the fix.
		result = new Locator.LocationResult() {

			@Override
			public void gotLocation(Location location) {
				currentLocation=location;
				polling=false;
				Log.d("LOC","polling stopped.");
				runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						setProgressBarIndeterminateVisibility(false);
						// A non-null fix slides in the input view and starts a reverse geocode to
						// prefill the name; a null fix empties and disables the name field, so
						// nothing can be saved.
						if(currentLocation!=null){
							PlaceName.setEnabled(true);							
							switcher.setOutAnimation(Rightout);
							switcher.setInAnimation(LeftIn);
							switcher.showPrevious();
							if(helpCount <10)
								showToastMessage("Enter the location name followed by Remember to save it");
							// updateAddress reads currentLocation, so it must run after the
							// assignment at the top of gotLocation.
							updateAddress();
						}
						else{
							PlaceName.setText("");
							PlaceName.setHint("");
							PlaceName.setEnabled(false);
							showToastMessage("Your current location is temporarily unavailable.");
							
						}
					}
				});
				
			}
		};
		Log.d("ONCRT", "Locator created");
		locator = new Locator();
		
		// ListItems feeds the adapter and is also indexed by selectedPosition, so the two must
		// come from the same load.
		ListItems = new SQLiteHandler(context).getLocations();
		
		LocationsAdapter adapter = new LocationsAdapter(context, R.layout.listitem, ListItems);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectedPosition=position;
				showContextMenu();
			}
		});
		
		Remember.setOnClickListener(this);
		Refind.setOnClickListener(this);
		MapButton.setOnClickListener(this);
		LeftIn = AnimationUtils.loadAnimation(context, R.anim.slideleftin);
		Leftout = AnimationUtils.loadAnimation(context, R.anim.slideleftout);
		Rightin = AnimationUtils.loadAnimation(context, R.anim.infromright);
		Rightout = AnimationUtils.loadAnimation(context, R.anim.outtoright);
		// Loads the persisted counter so hints stop for good once 10 actions have been completed.
		helpCount = getSharedPreferences("com.gallavo.android.refind",Context.MODE_PRIVATE).getInt("helpcount",0);
		// switchtoList acts only when the list is not the current child, and it reloads the data
		// when it does act.
		switchtoList();
		adView = (AdView)this.findViewById(R.id.banner);
	    // The emulator is registered as a test device for the banner request.
	    AdRequest adRequest = new AdRequest.Builder()
	    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    .build();
	    adView.loadAd(adRequest);
	    
	}
	/**
	 * Cancels any toast still showing before it builds the new one. Each toast is long, placed at
	 * the top centre and offset 20 pixels down.
	 */
	void showToastMessage(String message){
		Log.d("TOAST","CALLED");
		if(UniversalToast==null){
			UniversalToast=Toast.makeText(context, message, Toast.LENGTH_LONG);
			UniversalToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 20);
		}
		else{
			UniversalToast.cancel();
			UniversalToast=Toast.makeText(context, message, Toast.LENGTH_LONG);
			UniversalToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 20);
		}
		UniversalToast.show();
	}
	/**
	 * Copies currentLocation before the thread starts, so later changes to the field do not affect
	 * this lookup. The geocode runs off the UI thread, and the resulting title is written into
	 * PlaceName back on the UI thread.
	 */
	void updateAddress(){
		final Location loc = currentLocation;
		new Thread(new Runnable(){

			@Override
			public void run() {
				final String title = Utility.getAdressfromLocation(loc.getLatitude(),loc.getLongitude());
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						PlaceName.setText(title);
					}
					
				});
				
			}
			
		}).start();
	}
	/**
	 * Opens the dialog in mode 0 with the selected name as its title; the option the user picks
	 * comes back through onTextItemClicked.
	 */
	void showContextMenu(){
		String pname = ListItems.get(selectedPosition);
		CustomDialog dialog = new CustomDialog();
		Bundle args = new Bundle();
		args.putInt("mode", 0);
		args.putString("title",pname);				
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "popup");
	}
	/**
	 * Opens the dialog in mode 1 with the current name prefilled; the entered text comes back
	 * through onPositiveButtonclick.
	 */
	void showInputDialog(){
		String pname = ListItems.get(selectedPosition);
		CustomDialog dialog = new CustomDialog();
		Bundle args = new Bundle();
		args.putInt("mode", 1);
		args.putString("title","Enter a new name for "+pname);
		args.putString("name",pname);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "popupinput");
	}
	/**
	 * Asks the geocoder for up to two matches and formats the first as "address
	 * line,locality,country". An IOException ends the loop and leaves the result empty, and the
	 * result is also empty when no match comes back.
	 */
	String getAdress(Location loc){
		Geocoder coder= new Geocoder(context);
		List<Address> addresses=null;
		String adrs="";
		int i=0;
		while(addresses==null && i<10){
			try {				
				addresses = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(),2);
				if(addresses.size()>0){
					adrs=addresses.get(0).getAddressLine(0)+","+addresses.get(0).getLocality()+","+addresses.get(0).getCountryName();
					Log.d("ADRS", addresses.get(0).getLocality());
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			i++;
		}
		
		return adrs;
	}	
	/**
	 * Reloads the names and installs a fresh adapter, so ListItems and the rows shown stay aligned
	 * by index for selectedPosition.
	 */
	void RefreshData(){
		ListItems = new SQLiteHandler(context).getLocations();
		LocationsAdapter adapter = new LocationsAdapter(context, R.layout.listitem, ListItems);
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		lv.invalidate();		
	}
	/**
	 * Does nothing while a request is outstanding. If GPS or Wi-Fi is available, it reports which
	 * source is in use, blanks and disables the name field when no position is held yet, and asks
	 * the Locator for a fix that arrives in result. Otherwise it offers to open the location
	 * settings.
	 */
	void pollLocation(){
		if(!polling){
			if(canPollLocation()){
				Log.d("LOC","Can poll");
				String message="";
				if(isGPSon() && isWIFIconnected())
					message="Waiting for location using WiFi and GPS";
				if(!isGPSon() && isWIFIconnected())
					message="Waiting for location using WiFi";
				if(!isWIFIconnected() && isGPSon())
					message="Waiting for location using GPS";
				showToastMessage(message);
				polling=true;
				setProgressBarIndeterminateVisibility(true);
				
				// onPause sets locator to null, so after a resume it is created again here.
				if(locator==null){
					locator = new Locator();
				}
				if(currentLocation==null)
				{
					PlaceName.setEnabled(false);
					PlaceName.setText("");
				}
				Log.d("LOC","polling...");
				locator.getLocation(context, result,currentLocation);
				
			}
			else{
				setProgressBarIndeterminateVisibility(false);
				polling=false;
				promptforGPS();
			}
		}	
	}	
	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
		setProgressBarIndeterminateVisibility(false);
		// Stops location updates and clears polling, so a later Remember tap can start a fresh
		// request.
		if(locator!=null){
			locator.CancelLocationUpdate();
			polling=false;
			locator=null;
		}
	}
	
	/**
	 * The dialog cannot be cancelled: Yes opens the system location settings and No just closes
	 * it.
	 */
	void promptforGPS() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle("GPS and WiFi are disabled");		
		dialogBuilder.setMessage("Show location settings?");				
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent gpsOptionsIntent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(gpsOptionsIntent);		
				dialog.cancel();
			}
		});
		dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialogBuilder.show();
	}
	boolean isWIFIconnected(){
		ConnectivityManager connectivitymanager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifiinfo=connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wifiinfo.isConnected())
			return true;
		else
			return false;		
	}
	/**
	 * Wi-Fi counts only when connected; GPS counts when its provider is enabled, even without a
	 * fix.
	 */
	boolean canPollLocation(){		
		return (isGPSon() || isWIFIconnected());
	}
	boolean isGPSon(){
		final LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ){
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Slides to the list only if it is not already shown, then clears the selection, reloads the
	 * data and shows a hint.
	 */
	void switchtoList(){
		if(switcher.getCurrentView().getId()!=R.id.list_layout){			
			switcher.setOutAnimation(Leftout);
			switcher.setInAnimation(Rightin);
			switcher.showNext();
			selectedPosition=-1;
			RefreshData();
			if(helpCount<10)
				showToastMessage("Choose a location from the list");
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){	
		case R.id.map_btn:
			if(currentLocation!=null){
				Intent i = new Intent(context,MapActivity.class);
				i.putExtra("lat", currentLocation.getLatitude());
				i.putExtra("lon",currentLocation.getLongitude());			
				startActivityForResult(i, MAP_ACTIVITY_CODE);
			}
			else if(PlaceName.length()>0) {
				Intent i = new Intent(context,MapActivity.class);
				i.putExtra("address", PlaceName.getText().toString());			
				startActivityForResult(i, MAP_ACTIVITY_CODE);
			}
			else{
				Intent i= new Intent(context,MapActivity.class);
				i.putExtra("lat", 0);
				i.putExtra("lon", 0);
				startActivityForResult(i, MAP_ACTIVITY_CODE);
			}
			break;
		case R.id.remember:
			if(switcher.getCurrentView().getId()==R.id.input_layout){
				// Saves only when the field is enabled, holds non-blank text and a position is
				// held. Names are trimmed before the lookup, so "Home " collides with an existing
				// "Home".
				if(PlaceName.isEnabled() && PlaceName.getText().toString().trim().length()>0 && currentLocation!=null){
					SQLiteHandler dbh = new SQLiteHandler(context);
					Location existingLoc = dbh.getLocation(PlaceName.getText().toString().trim());
					if(existingLoc==null){					
						if(dbh.InsertPlace(PlaceName.getText().toString().trim(), currentLocation)){
							showToastMessage("Location saved");
							// Clearing the fix means the next save needs a new poll or map pick.
							currentLocation=null;
							helpCount++;
							getSharedPreferences("com.gallavo.android.refind",Context.MODE_PRIVATE).edit().putInt("helpcount",helpCount).commit();
							switchtoList();
						}
						else
							showToastMessage("Unable to save location. Please try again later. If problem persists close ReFind and open it again.");
					}
					else{
						showToastMessage("A location with this name already exists. Please choose another name.");
					}
				}
			}
			else {
				if(currentLocation!=null){
					switcher.setOutAnimation(Rightout);
					switcher.setInAnimation(LeftIn);				
					switcher.showPrevious();
					if(helpCount<10)
						showToastMessage("Enter the location name followed by Remember to save it");
				}
				else{
					pollLocation();
				}
			}		
			break;
		case R.id.refind:
			if(switcher.getCurrentView().getId()!=R.id.list_layout){			
				switcher.setOutAnimation(Leftout);
				switcher.setInAnimation(Rightin);
				switcher.showNext();
				currentLocation=null;
				selectedPosition =-1;
				RefreshData();
				if(helpCount<10)
					showToastMessage("Choose a location from the list.");
			}
			break;
		}
		
	}
	/**
	 * A map pick writes the returned coordinates into currentLocation, creating one with provider
	 * "MAP" if none exists. It uses the returned title as the name, or clears the field and shows
	 * a hint, then shows the input view with the field enabled.
	 */
	protected void onActivityResult(int reqCode,int resCode,Intent data){
		if(reqCode==MAP_ACTIVITY_CODE){
			if(resCode==RESULT_OK){
				if(currentLocation==null){
					currentLocation= new Location("MAP");
				}
				currentLocation.setLatitude(data.getDoubleExtra("lat", 0));
				currentLocation.setLongitude(data.getDoubleExtra("lon", 0));	
				String placeN =data.getStringExtra("title");
				if(placeN!=null)
					PlaceName.setText(placeN);
				else{
					PlaceName.setText("");
					PlaceName.setHint("Enter location name");
				}
				// showPrevious is skipped when the input view is already shown, since stepping
				// again would move away from it.
				if(switcher.getCurrentView().getId()!=R.id.input_layout){
					switcher.setOutAnimation(Rightout);
					switcher.setInAnimation(LeftIn);				
					switcher.showPrevious();
				}
				PlaceName.setEnabled(true);			
			}
		}
		else{
			super.onActivityResult(reqCode, resCode, data);
		}
	}
	/**
	 * On the input view, Back discards the fix and returns to the list instead of leaving the
	 * activity.
	 */
	public void onBackPressed() {
		if(switcher.getCurrentView().getId()==R.id.input_layout){
			currentLocation=null;
			selectedPosition=-1;
			switchtoList();
		}
		else{
			super.onBackPressed();
		}
	}
	/**
	 * Fills each row's itemName text with a place name and reuses convertView when one is passed
	 * in.
	 */
	private class LocationsAdapter extends ArrayAdapter<String>{
		 ArrayList<String> items;
		 public LocationsAdapter(Context context, int textViewResourceId, ArrayList<String> Items) {
	                super(context, textViewResourceId, Items);
	                items = Items;
	        }
		 
		 @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.listitem, null);
	                }
	                String o = items.get(position);
	                if (o != null) {
	                        TextView itemTitle = (TextView) v.findViewById(R.id.itemName);
	                        if (itemTitle != null) {
	                              itemTitle.setText(o);                            }
	                }
	                return v;
	        }
	 }

	@Override
	public void onPositiveButtonclick(String inp) {
		SQLiteHandler db = new SQLiteHandler(context);
		String pname = ListItems.get(selectedPosition);
		if(db.UpdateLocationName(pname, inp)){
			showToastMessage("Location name saved");
			getSharedPreferences("com.gallavo.android.refind",Context.MODE_PRIVATE).edit().putInt("helpcount",++helpCount).commit();
			RefreshData();
		}
		
	}

	@Override
	public void onNegativeButtonclick() {
		
	}

	@Override
	public void onTextItemClicked(int position) {
		// Options of the mode 0 dialog: 0 shares, 1 renames, 2 deletes after confirmation and 3
		// opens navigation, each acting on the selected entry.
		switch(position){
		case 0:
			String pname = ListItems.get(selectedPosition);
			Location Loc = new SQLiteHandler(context).getLocation(pname);
			String lat = ""+Loc.getLatitude();
			String lon = ""+Loc.getLongitude();
			// Spaces in the name become underscores, e.g. "My Car" becomes "My_Car", and the rest is
			// encoded for the query.
			String geo = " https://share.example/?name="+Uri.encode(pname.trim().replace(' ', '_'))+"&lat="+lat+"&lon="+lon;
			String message = "You have been sent a ReFindThis location. Tap on the following link and choose to open it with the ReFindThis app: "+geo+"\n--------------------\nThis message was sent via the RefindThis app. If you still don't have it yet download it for free at: https://play.google.com/store/apps/details?id=com.gallavo.android.refind";
			// The message goes to the system chooser as plain text, so any app that accepts text
			// can send it.
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,message);
			startActivity(Intent.createChooser(shareIntent, "Share location"));
			break;
		case 1:
			showInputDialog();
			break;
		case 2:
			// Held in a final local so that the confirm listener deletes the entry that was
			// selected when the dialog opened.
			final String pname2 = ListItems.get(selectedPosition);
			AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
			builder1.setMessage("Do you want to delete this location?");
			builder1.setCancelable(true);
			builder1.setPositiveButton(
			                "Delete",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                        // The selection is cleared and the list reloaded only if the
			                        // delete succeeds.
			                        if(new SQLiteHandler(context).DeletePlace(pname2)){
										selectedPosition=-1;
										showToastMessage(pname2+" deleted");
										getSharedPreferences("com.gallavo.android.refind",Context.MODE_PRIVATE).edit().putInt("helpcount",++helpCount).commit();
										RefreshData();
									}
			                    }
			                });
			builder1.setNegativeButton(
			                "Cancel",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                    }
			                });
			builder1.show();

			break;
		case 3:
			Location Loc1 = new SQLiteHandler(context).getLocation(ListItems.get(selectedPosition));
			// Builds a geo URI centred on the current fix, or on 0,0 without one, that queries the
			// saved coordinates with the encoded name in parentheses, for example
			// geo:0,0?q=12.5,3.25 (Car).
			final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				    Uri.parse("geo:"+(currentLocation==null?"0,0":currentLocation.getLatitude()+","+currentLocation.getLongitude())+"?q="+Loc1.getLatitude()+","+Loc1.getLongitude()+" ("+Uri.encode(ListItems.get(selectedPosition))+")"));
			startActivity(Intent.createChooser(intent, "Choose which navigation app to use"));
			getSharedPreferences("com.gallavo.android.refind",Context.MODE_PRIVATE).edit().putInt("helpcount",++helpCount).commit();
			break;
		}
		
	}
	 /**
	  * Keeps the banner ad's resume, pause and destroy in step with the activity lifecycle.
	  */
	 @Override
	  protected void onResume() {
	    super.onResume();
	    adView.resume();
	  }

	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    adView.destroy();
	  }
	  /**
	   * Reports the activity's start and stop to analytics through EasyTracker.
	   */
	  @Override
	  protected void onStart() {
		    super.onStart();
		    EasyTracker.getInstance(this).activityStart(this); 
		}
	  @Override
	  protected void onStop() {
		    super.onStop();
		    EasyTracker.getInstance(this).activityStop(this); 
		}
}
