/*
 * Exposes the app's SQLite database through a content provider that covers three tables: config,
 * place and groupChat. A static UriMatcher turns each URI into a match code. query, insert, delete
 * and update each repeat the same switch to turn that code into a table name before calling the
 * matching SQLiteDatabase method. A table's all-rows and single-row URIs map to the same table,
 * and the path segment after the slash is never read, so the rows touched depend only on the
 * caller's selection. Change notifications follow a successful insert and every update with a
 * selection, but not a delete.
 */
package com.ixlevan.qqq.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.ixlevan.qqq.util.StringUtil;

public class DBContentProvider extends ContentProvider{
	
	public static final String DB_NAME = "qqqDB.db";
	public static final int DB_VERSION = 1;
	
	public static final String Config_Table = "config";
	/**
	 * Match codes 1 to 6 must stay distinct, because every switch relies on them to pick a table
	 * or MIME type.
	 */
	public static final int Config_AllRows = 1;
	public static final int Config_SignalRow = 2;
	
	public static final String KEY_ID = "_id";
	public static final String Config_Column_name = "name";
	public static final String Config_Column_value = "value";
	
	public static final String Place_Table = "place";
	public static final int Place_AllRows = 3;
	public static final int Place_SingleRow = 4;
	
	public static final String Place_Column_POIName = "poiName";
	public static final String Place_Column_showName = "showName";
	public static final String Place_Column_country = "country";
	public static final String Place_Column_admin1 = "admin1";
	public static final String Place_Column_admin2 = "admin2";
	public static final String Place_Column_admin3 = "admin3";
	public static final String Place_Column_admin4 = "admin4";
	public static final String Place_Column_admin5 = "admin5";
	public static final String Place_Column_latitude = "latitude";
	public static final String Place_Column_longitude = "longitude";
	public static final String Place_Column_baseMarkerInd = "markInd";
	
	public static final String GroupChat_Table = "groupChat";
	public static final int GroupChat_AllRows = 5;
	public static final int GroupChat_SignalRow = 6;
	
	public static final String GroupChat_Column_group = "groupId";
	public static final String GroupChat_Column_type = "type";
	public static final String GroupChat_Column_value = "value";
	
	/**
	 * All three URIs use the authority registered in the static block below, with the table name
	 * as the path, so they resolve to the all-rows codes.
	 */
	public static final Uri CONTENT_CONFIG_URI = Uri.parse("content://com.ixlevan.provider.qqqprovider/config");
	public static final Uri GroupChat_CONFIG_URI = Uri.parse("content://com.ixlevan.provider.qqqprovider/groupChat");
	public static final Uri CONTENT_PLACE_URI = Uri.parse("content://com.ixlevan.provider.qqqprovider/place");
	
	/**
	 * Columns of the place table in the order of the Place_Column constants, with _id first,
	 * usable as the projection for a place query.
	 */
	public static String[] projection_place = {DBContentProvider.KEY_ID, 
										  DBContentProvider.Place_Column_POIName,
										  DBContentProvider.Place_Column_showName,
										  DBContentProvider.Place_Column_country,
										  DBContentProvider.Place_Column_admin1,
										  DBContentProvider.Place_Column_admin2,
										  DBContentProvider.Place_Column_admin3,
										  DBContentProvider.Place_Column_admin4,
										  DBContentProvider.Place_Column_admin5,
										  DBContentProvider.Place_Column_latitude,
										  DBContentProvider.Place_Column_longitude,
										  DBContentProvider.Place_Column_baseMarkerInd};
	
	/**
	 * NO_MATCH makes match return -1 for any URI not added below, which sends the switches to
	 * their default branch.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DataBaseHelper DBHelper ;

	static {
		  uriMatcher.addURI("com.ixlevan.provider.qqqprovider", "config", Config_AllRows);
		  // The * wildcard matches any single path segment; for example, config/token gives code
		  // 2.
		  uriMatcher.addURI("com.ixlevan.provider.qqqprovider", "config/*", Config_SignalRow);
		  uriMatcher.addURI("com.ixlevan.provider.qqqprovider", "place", Place_AllRows);
		  uriMatcher.addURI("com.ixlevan.provider.qqqprovider", "place/*", Place_SingleRow);
		  uriMatcher.addURI("com.ixlevan.provider.qqqprovider", "groupChat", GroupChat_AllRows);
		  uriMatcher.addURI("com.ixlevan.provider.qqqprovider", "groupChat/*", GroupChat_SignalRow);
	}
	 
	@Override
	public boolean onCreate() {
		// Requests a writable database once during onCreate, so opening it happens when the
		// provider starts rather than on the first request.
		DBHelper = new DataBaseHelper(getContext(), DB_NAME, null, DB_VERSION);
		DBHelper.getWritableDatabase();
		Log.i("DB create",DB_NAME);
		// Returning true reports that the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase DB = DBHelper.getReadableDatabase();
		String tableName = "";
		switch(uriMatcher.match(uri)){
			case Config_AllRows:
		      tableName= Config_Table;
		      break;
			case Config_SignalRow:
			      tableName= Config_Table;
			      break;
			case Place_AllRows:
				tableName = Place_Table;
				break;
			case Place_SingleRow:
				tableName = Place_Table;
				break;
			case GroupChat_AllRows:
				tableName = GroupChat_Table;
				break;
			case GroupChat_SignalRow:
				tableName = GroupChat_Table;
				break;
			default:
				break;
		}
		
		String groupBy = null;
		String having = null;
		// groupBy and having are always null, so grouping cannot be requested through this
		// provider; the cursor is returned open for the caller to close.
		return DB.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		String s;  
		switch (uriMatcher.match(uri)) {  
			case Config_AllRows:  
				s="vnd.android.cursor.dir/config";  
		    	break;  
			case Config_SignalRow:  
		    	s="vnd.android.cursor.item/config";  
		    	break;  
			case Place_AllRows:  
				s="vnd.android.cursor.dir/place";  
		    	break;  
			case Place_SingleRow:  
		    	s="vnd.android.cursor.item/place";  
		    	break;
			  
			case GroupChat_AllRows:  
				s="vnd.android.cursor.dir/groupChat";  
		    	break;  
			case GroupChat_SignalRow:  
		    	s="vnd.android.cursor.item/groupChat";  
		    	break;
		    default:  
		    	// An unmatched URI throws IllegalArgumentException with the URI in its message.
		    	throw new IllegalArgumentException("Unsupported URI:" + uri);  
		    }

		  return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase DB = DBHelper.getWritableDatabase();
		String tableName = "";
		switch(uriMatcher.match(uri)){
			case Config_AllRows:
		      tableName= Config_Table;
		      break;
			case Config_SignalRow:
			      tableName= Config_Table;
			      break;
			case Place_AllRows:
				tableName = Place_Table;
				break;
			case Place_SingleRow:
				tableName = Place_Table;
				break;
			case GroupChat_AllRows:
				tableName = GroupChat_Table;
				break;
			case GroupChat_SignalRow:
				tableName = GroupChat_Table;
				break;
			default:
				break;
		}
		 // SQLiteDatabase.insert returns the new row id, or -1 on error, so notifyChange fires
		 // only when a row was written.
		 long raw = DB.insert(tableName, null, values);
		 
		 if (raw > -1) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		// The URI passed in is returned unchanged, without the new row id appended, so callers
		// cannot learn the id from it.
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase DB = DBHelper.getWritableDatabase();
		String tableName = "";
		switch(uriMatcher.match(uri)){
			case Config_AllRows:
		      tableName= Config_Table;
		      break;
			case Config_SignalRow:
			      tableName= Config_Table;
			      break;
			case Place_AllRows:
				tableName = Place_Table;
				break;
			case Place_SingleRow:
				tableName = Place_Table;
				break;
			case GroupChat_AllRows:
				tableName = GroupChat_Table;
				break;
			case GroupChat_SignalRow:
				tableName = GroupChat_Table;
				break;
			default:
				break;
		}
		// Returns the number of rows removed; a null selection removes every row of the table.
		return DB.delete(tableName, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase DB = DBHelper.getWritableDatabase();
		String tableName = "";
		switch(uriMatcher.match(uri)){
			case Config_AllRows:
		      tableName= Config_Table;
		      break;
			case Config_SignalRow:
			      tableName= Config_Table;
			      break;
			case Place_AllRows:
				tableName = Place_Table;
				break;
			case Place_SingleRow:
				tableName = Place_Table;
				break;
			case GroupChat_AllRows:
				tableName = GroupChat_Table;
				break;
			case GroupChat_SignalRow:
				tableName = GroupChat_Table;
				break;
			default:
				break;
		}
		// A null or empty selection is refused with -1 instead of updating every row. Any other
		// selection runs the update and notifies observers even when zero rows changed.
		if (StringUtil.isNullOrEmpty(selection)) {
			return -1;
		}else{
			int count = DB.update(tableName, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		// Delegates to the base ContentProvider, which offers no stream types and returns null.
		return super.getStreamTypes(uri, mimeTypeFilter);
	}

}
