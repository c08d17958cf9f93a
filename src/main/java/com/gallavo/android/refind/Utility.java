/*
 * geocode builds one GET request from a query string, reads the whole response as JSON and returns
 * the first result only when status is OK. The two lookups build its query and take fields out of
 * that result. A failure at any step is logged and becomes null, so callers get null both for no
 * match and for a network or parse error. The last search text is stored under the key lastsearch
 * in a private preferences file.
 */
package com.gallavo.android.refind;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Geocoding through the web geocoding service, whose address is the system property
 * "refind.geocoder", and the last map search kept in the app's preferences. The geocoding calls
 * block, so callers run them off the UI thread.
 */
public class Utility {
	/**
	 * Used only when the refind.geocoder property is unset.
	 */
	final private static String GEOCODER = "https://maps.googleapis.com/maps/api/geocode/json";
	final private static String PREFS = "com.gallavo.android.refind";

	/**
	 * Returns the first result of a geocoding request, or null when there is none.
	 */
	static JSONObject geocode(String query) {
		try {
			// query is appended as it is, so callers must URL-encode their values. The latlng form
			// needs no encoding because the text of a double uses only URL-safe characters.
			InputStream in = new URL(System.getProperty("refind.geocoder", GEOCODER) + "?" + query + "&sensor=false").openStream();
			// The \A delimiter makes next() return the whole stream as one token. An empty body
			// throws NoSuchElementException, which the catch turns into null.
			JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			if ("OK".equals(json.getString("status")))
				return json.getJSONArray("results").getJSONObject(0);
		} catch (Exception e) {
			// "" + e.getMessage() logs the text null rather than passing a null message to Log.d.
			Log.d("GEO", "" + e.getMessage());
		}
		return null;
	}

	public static String getAdressfromLocation(double lat, double lon) {
		JSONObject result = geocode("latlng=" + lat + "," + lon);
		// optString with a null fallback gives null when the first result has no
		// formatted_address.
		return result == null ? null : result.optString("formatted_address", null);
	}

	/**
	 * Returns null when the address can't be resolved.
	 */
	public static LatLng getLocationfromAddress(String address) {
		try {
			JSONObject result = geocode("address=" + URLEncoder.encode(address, "UTF-8"));
			if (result != null) {
				JSONObject loc = result.getJSONObject("geometry").getJSONObject("location");
				return new LatLng(loc.getDouble("lat"), loc.getDouble("lng"));
			}
		} catch (Exception e) {
			Log.d("GEO", "" + e.getMessage());
		}
		return null;
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Returns null before the first search.
	 */
	public static String getLastSearchTxt(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lastsearch", null);
	}

	public static void setlastSearchText(Context context, String text) {
		// commit() writes synchronously, so the caller waits until the preferences file is saved.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lastsearch", text).commit();
	}
}
