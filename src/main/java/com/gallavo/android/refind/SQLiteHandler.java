/*
 * Keeps saved places (auto-increment ID, name, longitude, latitude) and a one-column search
 * history in the SQLite database PlacesDB. Each public method opens the database through the
 * helper, runs one statement and closes it. Exceptions are logged and turned into false, null or
 * an empty list. Place names are matched exactly, while search text is lowercased both on insert
 * and on lookup, so "Paris" and "paris" count as one entry.
 */
package com.gallavo.android.refind;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;

public class SQLiteHandler extends SQLiteOpenHelper{
	
	static final String DBname = "PlacesDB";
	/**
	 * Raising this number makes existing databases run onUpgrade on their next open.
	 */
	static final int DBVersion = 2;
	static String PlacesTable = "Places";
	static String Name = "name";
	static String ID = "ID";
	static String Longitude = "longitude";
	static String Latitude = "latitude";
	
	static String SearchTable = "SearchTable";
	static String searchName = "Name";
	
	public SQLiteHandler(Context context) {
		super(context,DBname,null,DBVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE " + PlacesTable + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Name + " TEXT , " + Longitude + " DOUBLE, " + Latitude + " DOUBLE )";
			db.execSQL(sql);
			// New installs get both tables here; onUpgrade is not called for them.
			sql = "CREATE TABLE " + SearchTable + " (" + searchName + " TEXT)";
			db.execSQL(sql);
		} catch (Exception e) {
			Log.d("DB", e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			
			 // IF UPDATING TO DB VERSION 2, SO SIMPLY RUN THIS FOR NOW
			 //--------------------------------------------------------
			 String sql = "CREATE TABLE IF NOT EXISTS " + SearchTable + " (" + searchName + " TEXT)";
			 // Leaves the Places table as it is and only adds the history table; IF NOT EXISTS
			 // makes this a no-op when the table is already there.
			 db.execSQL(sql);
			 //--------------------------------------------------------
		} catch (Exception e) {
			Log.d("DBU", e.getMessage());
		}
	}
	
	public boolean InsertSearchHistory(String searchText){
		boolean result = false;
		String placename = searchText.toLowerCase();
		// checkIfExist lowercases on its own, so passing the raw text works: if "paris" is stored,
		// "Paris" is not inserted and the method returns false.
		if(!checkIfExist(searchText)){
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(searchName, placename);
				// The second argument is SQLite's null-column hack, used only when the values are
				// empty.
				db.insert(SearchTable, searchName, cv);
				result = true;
				db.close();
			} catch (Exception e) {
				Log.d("DB", e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Returns null, not an empty array, when there are no rows or an error occurs; callers must
	 * check for null before building an adapter.
	 */
	public String[] getAllSearchHistory(){
		Cursor cur = null;
		String []array;
		String sql = "SELECT * FROM " + SearchTable;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			cur =  db.rawQuery(sql, new String[]{});
			if(cur != null && cur.getCount() > 0){
				array = new String[cur.getCount()];
				cur.moveToFirst();
				for(int i=0; i<cur.getCount(); i++){
					array[i] = cur.getString(cur.getColumnIndex(searchName));
					cur.moveToNext();
				}				
				cur.close();
				db.close();
				return array;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			Log.d("DB", e.getMessage());
		}
		return null;
	}
	
	public boolean checkIfExist(String searchText){
		// true is returned only when a matching row is found; any exception ends in false, so
		// InsertSearchHistory then attempts the insert.
		boolean result = true;
		String placename = searchText.toLowerCase();
		String sql = "SELECT * FROM " + SearchTable + " WHERE " + searchName + "=?";
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cur = db.rawQuery(sql, new String[]{placename});
			if(cur != null && cur.getCount() > 0){
				cur.close();
				db.close();
				return result;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			Log.d("DB", e.getMessage());
		}
		return false;
	}
	
	public boolean InsertPlace(String name, Location lc){
		boolean result = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			cv.put(Name, name);
			cv.put(Longitude, lc.getLongitude());
			cv.put(Latitude, lc.getLatitude());
			// insert returns -1 on failure and otherwise the new row id, so any value of 0 or more
			// counts as saved.
			if(db.insert(PlacesTable, name, cv) >= 0){
				result = true;
				db.close();
			}
		} catch (Exception e) {
			Log.d("DB", e.getMessage());
		}
		return result;
	}
	public boolean UpdateLocationName(String oldName, String Newname){
		boolean result = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(Name, Newname);
			// update returns the number of changed rows; 0 also passes the test, so an old name
			// that matches nothing still yields true.
			int res = db.update(PlacesTable, cv, Name+"=?", new String[]{oldName});
			if(res >= 0){
				result = true;
				db.close();
			}
		} catch (Exception e) {Log.d("DB", e.getMessage());}
		return result;
	}

	public boolean DeletePlace(String name){
		boolean result = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			int res = db.delete(PlacesTable, Name+"=?", new String[]{name});
			if(res >= 0){
				result = true;
				db.close();
			}
		} catch (Exception e) {Log.d("DB", e.getMessage());}
		return result;
	}
	
	public ArrayList<String> getLocations(){
		ArrayList <String> Locations = new ArrayList<String>();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Names come back sorted A to Z, ignoring case; the list is empty when there are no
			// places or an error occurs.
			Cursor cur =  db.rawQuery("SELECT * FROM " + PlacesTable + " ORDER BY "+ Name + " COLLATE NOCASE ASC", new String[]{});
			if(cur.getCount() > 0){
				cur.moveToFirst();
				Locations.add(cur.getString(cur.getColumnIndex(Name)));
				while(cur.moveToNext()){
					Locations.add(cur.getString(cur.getColumnIndex(Name)));
				}
			}
			cur.close();
			db.close();
		} catch (Exception e) {Log.d("DB", e.getMessage());}
		return Locations;
	}

	public Location getLocation(String name){
		Location loc = null;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// If several rows share the name, only the first row's coordinates are used; null
			// means there is no such place.
			Cursor cur =  db.rawQuery("SELECT * FROM " + PlacesTable + " WHERE " + Name + " =?", new String[]{name});
			if(cur.getCount() > 0){
				cur.moveToFirst();
				loc = new Location("Database");
				loc.setLatitude(cur.getDouble(cur.getColumnIndex(Latitude)));
				loc.setLongitude(cur.getDouble(cur.getColumnIndex(Longitude)));
			}
			cur.close();
			db.close();
		} catch (Exception e) {Log.d("DB", e.getMessage());}
		return loc;
	}
}
