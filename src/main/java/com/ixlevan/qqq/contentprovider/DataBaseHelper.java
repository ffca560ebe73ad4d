/*
 * Creates the app's SQLite schema on first open: config and groupChat tables of text values, and a
 * place table preloaded from the bundled place.csv asset. onUpgrade leaves existing tables
 * unchanged, so a new version number alters nothing in an existing database.
 */
package com.ixlevan.qqq.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's database behind DBContentProvider: the config and groupChat tables, and the place
 * table, filled from assets/place.csv (cities with their coordinates) when the database is made.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private final Context context;

	public DataBaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Kept so onCreate can read the asset.
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + DBContentProvider.Config_Table + " (" + DBContentProvider.KEY_ID
				+ " integer primary key autoincrement, name text, value text)");
		db.execSQL("create table " + DBContentProvider.GroupChat_Table + " (" + DBContentProvider.KEY_ID
				+ " integer primary key autoincrement, groupId text, type text, value text)");
		db.execSQL("create table " + DBContentProvider.Place_Table + " (" + DBContentProvider.KEY_ID
				+ " integer primary key autoincrement, poiName text, showName text, country text,"
				+ " admin1 text, admin2 text, admin3 text, admin4 text, admin5 text,"
				+ " latitude real, longitude real, markInd text)");
		// Runs only when the database is first created, so places load once per install.
		fillPlaces(db);
	}

	private void fillPlaces(SQLiteDatabase db) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("place.csv"), "UTF-8"));
			// The first line is a header and is skipped.
			in.readLine();
			String line;
			while ((line = in.readLine()) != null) {
				// Columns are poiName, showName, country, admin1, admin2, latitude, longitude. A
				// row with fewer than 7 fields is skipped, and any extra fields are ignored.
				String[] f = line.split(",");
				if (f.length < 7) {
					continue;
				}
				ContentValues v = new ContentValues();
				v.put(DBContentProvider.Place_Column_POIName, f[0]);
				v.put(DBContentProvider.Place_Column_showName, f[1]);
				v.put(DBContentProvider.Place_Column_country, f[2]);
				v.put(DBContentProvider.Place_Column_admin1, f[3]);
				v.put(DBContentProvider.Place_Column_admin2, f[4]);
				// The CSV carries no lower levels, so admin3 to admin5 are stored empty and
				// markInd is "1".
				v.put(DBContentProvider.Place_Column_admin3, "");
				v.put(DBContentProvider.Place_Column_admin4, "");
				v.put(DBContentProvider.Place_Column_admin5, "");
				// A number that fails to parse lands in the catch and ends loading; rows inserted
				// before it remain.
				v.put(DBContentProvider.Place_Column_latitude, Double.parseDouble(f[5]));
				v.put(DBContentProvider.Place_Column_longitude, Double.parseDouble(f[6]));
				v.put(DBContentProvider.Place_Column_baseMarkerInd, "1");
				db.insert(DBContentProvider.Place_Table, null, v);
			}
			in.close();
		} catch (Exception e) {
			Log.e("DataBaseHelper", "place.csv", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
