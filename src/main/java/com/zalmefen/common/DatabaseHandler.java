/*
 * Caches user, favourite-merchant, outlet, merchant, location, currency and residential-country
 * data in a local SQLite database, and converts between these rows and the JSON arrays or
 * CountryItemModel lists that callers pass in and get back. Callers get the shared helper from
 * getHelper, then use add/remove/update methods to write rows and get/check methods to read them.
 * Each data method opens the database itself, catches its own exceptions so a failure yields an
 * empty list or a default value, and ends with closeDb, which keeps the shared instance open. The
 * outlet queries join outlets to merchants, filter by a category list, page with LIMIT/OFFSET and
 * recompute each outlet's distance from the caller's position.
 */
package com.zalmefen.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalmefen.models.CountryItemModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so the platform runs onCreate the first time the database is opened
 * and onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * The only public table name, so code outside this class can refer to the in-app message
	 * table; no method here reads or writes its rows.
	 */
	public static final String TABLE_IN_APP_MESSAGES = "inapp_messages";
	
	private static final String TABLE_USERS = "users";
	private static final String TABLE_FAVOURITES_MARCHENT = "marchent_favourites";
	private static final String TABLE_OUTLETS = "outlets";
	private static final String TABLE_MARCHENTS = "marchents";
	private static final String TABLE_LOCATIONS = "locations";// and countries
	private static final String TABLE_CURRENCIES = "currencies";
	/**
	 * Kept apart from the locations table: these rows are tagged with the language they were
	 * loaded in, and getCountries filters on it.
	 */
	private static final String TABLE_RESIDENTAL_COUNTRIES = "residental_countries";
	
	
	/**
	 * Raising this number makes onUpgrade drop and recreate every table empty, so all cached rows
	 * and the stored user PIN are lost.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String DATABASE_NAME = "entertainer_db";
	
	/**
	 * Set once by getHelper; closeDb compares against it to decide whether to close.
	 */
	private static DatabaseHandler instance = null;
	

	/**
	 * A helper built here is separate from the shared one, so closeDb closes it after every call
	 * and the next call opens the database again.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so that two threads calling at once cannot create two helpers; only the context
	 * from the first call is kept.
	 */
	public static synchronized DatabaseHandler getHelper(Context context) {
        if (instance == null)
            instance = new DatabaseHandler(context);
 
        return instance;
    } 

	@Override
	public void onCreate(SQLiteDatabase db) {
		// user_id is the primary key, so a second addNewUser with the same id makes the insert
		// fail and leaves the first row in place. country_of_residence is never written by this
		// class.
		String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_USERS + "(user_id INTEGER PRIMARY KEY,currency TEXT, member_type TEXT, country_of_residence TEXT, user_pin TEXT )";
		// No key or uniqueness here: adding the same user/merchant pair twice stores two rows,
		// checkMarchentFromFav still returns true, getFavouritesIdsList returns the id twice and
		// removeMarchentFromFav deletes both.
		String CREATE_MARCHENT_FAV_TABLE = "CREATE TABLE " + TABLE_FAVOURITES_MARCHENT + "(user_id INTEGER, marchent_id INTEGER)";
		// Column order matters: the outlet queries read SELECT * by position, so outlets occupy
		// indices 0–14 (id … is_purchased) and merchant columns follow from 15. Reordering or
		// inserting a column here shifts every index read below.
		String CREATE_OFFERS_TABLE = "CREATE TABLE "+TABLE_OUTLETS+"(id INTEGER PRIMARY KEY, sfId TEXT, name TEXT, description TEXT, email TEXT, telephone TEXT, lat DECIMAL, lng DECIMAL, human_location TEXT, distance LONG, top_offer_redeemability INTEGER, merchant_name TEXT, merchant_id INTEGER , location_id INTEGER, is_purchased INTEGER)";
		// Because addOutletsItems inserts a merchant for every outlet, the primary key makes
		// repeat inserts of the same merchant fail, keeping the first stored row. Refreshing
		// merchant data therefore relies on removeOutletsItems or updatesFavouritesItems.
		String CREATE_MARCHENT_TABLE = "CREATE TABLE "+TABLE_MARCHENTS+"(id INTEGER PRIMARY KEY, name TEXT, description TEXT, category TEXT, logo_url TEXT, logo_small_url TEXT, cuisine TEXT,photo_url TEXT, location_id INTEGER)";
		// Rows are replaced as a whole by addLocationsItems; lat and lng arrive as strings and are
		// read back as strings by getLocations.
		String CREATE_COUNTIRES_TABLE = "CREATE TABLE "+TABLE_LOCATIONS+"(id INTEGER PRIMARY KEY, name TEXT, currency TEXT ,active INTEGER, lat DECIMAL, lng DECIMAL , language TEXT)";
		String CREATE_INAPP_MESSAGES = "CREATE TABLE "+TABLE_IN_APP_MESSAGES+"(msg_id INTEGER PRIMARY KEY, s_date TEXT, e_date TEXT, trg_pnt TEXT )";
		// Holds one language at a time in practice, because addCurenciesItems deletes every row
		// before inserting; asking getCurriencies for a different language then returns an empty
		// array.
		String CREATE_TABLE_CURRENCIES = "CREATE TABLE "+TABLE_CURRENCIES+"(id TEXT PRIMARY KEY, name TEXT, translated_currency TEXT, language TEXT)";
		String CREATE_TABLE_RESD_COUNTRIES = "CREATE TABLE "+TABLE_RESIDENTAL_COUNTRIES+"(id INTEGER PRIMARY KEY, name TEXT, shortname TEXT, language TEXT)";
		// All creates share one try: if a statement throws, the remaining tables are not created
		// and the error is not reported.
		try {
			db.execSQL(CREATE_CONTACTS_TABLE);
			db.execSQL(CREATE_MARCHENT_FAV_TABLE);
			db.execSQL(CREATE_MARCHENT_TABLE);
			db.execSQL(CREATE_OFFERS_TABLE);
			db.execSQL(CREATE_COUNTIRES_TABLE);
			db.execSQL(CREATE_INAPP_MESSAGES);
			db.execSQL(CREATE_TABLE_CURRENCIES);
			db.execSQL(CREATE_TABLE_RESD_COUNTRIES);
			
		} catch (Exception e) {
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
            // The old and new version numbers are ignored: every upgrade drops every table and
            // onCreate rebuilds them empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITES_MARCHENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MARCHENTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OUTLETS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_IN_APP_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENCIES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESIDENTAL_COUNTRIES);
		} catch (Exception e) {
		}
        onCreate(db);
	}
	
	/**
	 * For a helper that is not the shared instance this closes it, so such a helper opens and
	 * closes the database around each call.
	 */
	private void closeDb(){
		if (instance == this)
			return; // the one shared helper stays open: other threads are using its database meanwhile
		try {
			close();
		} catch (Exception e) {
		}
	}

	
	/**
	 * Needs user_id, currency and member_type in the JSON; if any is missing getString throws, the
	 * catch absorbs it and no row is inserted.
	 */
	public void addNewUser(JSONObject user){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
	        values.put("user_id", user.getString("user_id"));
	        values.put("currency", user.getString("currency"));
	        values.put("member_type", user.getString("member_type"));
	        // Same value that getUserPi returns when no user row exists, so a new user and an
	        // unknown user read back the same PIN.
	        values.put("user_pin", "1");
	        db.insert(TABLE_USERS, null, values);
		} catch (Exception e) {
		}
        closeDb();
	}
	
	/**
	 * Inserts without checking for an existing pair, so duplicates are possible (see the table
	 * definition).
	 */
	public void addMarchentToFav(int userId, int marchentId){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
	        values.put("user_id", userId);
	        values.put("marchent_id", marchentId);
	        db.insert(TABLE_FAVOURITES_MARCHENT, null, values);
		} catch (Exception e) {
		}
        closeDb();
	}
	
	/**
	 * Only changes rows whose user_id matches; SQLite applies the column's integer affinity to the
	 * bound text, so "42" matches the stored 42. With no matching row nothing is written and
	 * getUserPi keeps returning "1".
	 */
	public void updateUserPI(String userId, String pinCode){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
	        values.put("user_pin", pinCode);
	        db.update(TABLE_USERS, values, "user_id=?", new String[] { userId});
		} catch (Exception e) {
		}
        closeDb();
	}
	
	public void removeMarchentFromFav(String userId, String marchentId){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
	        values.put("user_id", userId);
	        values.put("marchent_id", marchentId);
	        // Removes every row for the pair, duplicates included.
	        db.delete(TABLE_FAVOURITES_MARCHENT, "user_id=? and marchent_id=?", new String[] { userId, marchentId });
		} catch (Exception e) {
			Log.e("DbExc===>", e.toString());
		}
		closeDb();
	}
	
	/**
	 * Returns true when at least one favourite row exists for the pair, and false when none exists
	 * or the query fails.
	 */
	public boolean checkMarchentFromFav(String userId, String marchentId){
		boolean result = false;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_FAVOURITES_MARCHENT, new String[] {"user_id","marchent_id" }, "user_id=? and marchent_id=?",
					new String[] { userId, marchentId }, null, null, null,null);
			if(cursor != null && cursor.getCount() > 0){
				result = true;			
			}
			cursor.close();
		} catch (Exception e) {
		}
        closeDb();
		return result;
	}
	
	/**
	 * Starts from "1" and overwrites it only when a row is found.
	 */
	public String getUserPi(String user_id){
		String userPin = "1";
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.query(TABLE_USERS, new String[] {"user_pin" }, "user_id=?",
					new String[] { String.valueOf(user_id) }, null, null, null,null);
			if(cursor != null){
				cursor.moveToFirst();
			}
			// With no matching row moveToFirst leaves the cursor before the first row, so
			// getString throws, the catch absorbs it and "1" is returned; the count log and close
			// are then skipped.
			userPin = cursor.getString(0);
			Log.e("user_pin_count", String.valueOf(cursor.getCount()));
			cursor.close();
			   
		} catch (Exception e) {
		} 
		closeDb();
		return userPin;
	}
	
	/**
	 * Returns the subset of the given merchant ids that this user has favourited.
	 * ArrayList.toString gives "[3, 7, 12]", and stripping the brackets leaves "3, 7, 12" for the
	 * IN list; an empty list produces "IN ()", which SQLite accepts and which matches nothing.
	 */
	public ArrayList<Integer> checkFavouritesIdsList(String userID, ArrayList<Integer> indsArrayList){
		ArrayList<Integer> likedIdes = new ArrayList<Integer>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor dbCursor = db.rawQuery("SELECT "+"marchent_id"+" FROM "+TABLE_FAVOURITES_MARCHENT+" WHERE user_id=? and marchent_id IN ("+(indsArrayList.toString().replace("[","").replace("]", ""))+")", new String[] { userID });
			// looping through all rows and adding to list
			if (dbCursor.moveToFirst()) {
				do {
					try {
						// A row whose value cannot be read is skipped and the loop goes on to the
						// next one.
						likedIdes.add(dbCursor.getInt(0));
					} catch (Exception e) {
					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		closeDb();
		return likedIdes;
	}
	
	/**
	 * Returns every favourited merchant id for the user in the order SQLite yields them, with no
	 * de-duplication.
	 */
	public ArrayList<Integer> getFavouritesIdsList(String userID){
		ArrayList<Integer> likedIdes = new ArrayList<Integer>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor dbCursor = db.rawQuery("SELECT "+"marchent_id"+" FROM "+TABLE_FAVOURITES_MARCHENT+" WHERE user_id=?", new String[] { userID });
			// looping through all rows and adding to list
			if (dbCursor.moveToFirst()) {
				do {
					try {
						likedIdes.add(dbCursor.getInt(0));
					} catch (Exception e) {
					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		closeDb();
		return likedIdes;
	}
	

	/**
	 * Outlets and merchants were both stamped with the same location code by addOutletsItems, so
	 * this clears one location's data from both tables; other locations are kept.
	 */
	public void removeOutletsItems(String countryID){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_OUTLETS, "location_id=?", new String[] { countryID });
			db.delete(TABLE_MARCHENTS, "location_id=?", new String[] { countryID });
		} catch (Exception e) {
		}
		closeDb();
	}
	

	/**
	 * Each outlet is handled in its own try, so one malformed item is skipped while the rest are
	 * stored. id, top_offer_redeemability and merchant.id are required; optional fields left out
	 * stay NULL. telephone is never written, so the outlet queries read it as null.
	 */
	public void addOutletsItems(JSONArray outletsItems, String countryCode){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if(outletsItems != null){
				for (int i = 0; i < outletsItems.length(); i++) {
					try {
						ContentValues values = new ContentValues();
						values.put("id", outletsItems.getJSONObject(i).getInt("id"));
					    if(outletsItems.getJSONObject(i).has("sfId"))values.put("sfId", outletsItems.getJSONObject(i).getString("sfId"));
						if(outletsItems.getJSONObject(i).has("name"))values.put("name", outletsItems.getJSONObject(i).getString("name"));
						if(outletsItems.getJSONObject(i).has("description"))values.put("description", outletsItems.getJSONObject(i).getString("description"));
						if(outletsItems.getJSONObject(i).has("email"))values.put("email", outletsItems.getJSONObject(i).getString("email"));
						if(outletsItems.getJSONObject(i).has("lat"))values.put("lat", outletsItems.getJSONObject(i).getDouble("lat"));
						if(outletsItems.getJSONObject(i).has("lng"))values.put("lng", outletsItems.getJSONObject(i).getDouble("lng"));
						if(outletsItems.getJSONObject(i).has("human_location"))values.put("human_location", outletsItems.getJSONObject(i).getString("human_location"));
						if(outletsItems.getJSONObject(i).has("distance"))values.put("distance", outletsItems.getJSONObject(i).getLong("distance"));
						if(outletsItems.getJSONObject(i).has("merchant_name"))values.put("merchant_name", outletsItems.getJSONObject(i).getString("merchant_name"));
						// Read without a has() check: a missing key throws, so neither that outlet
						// nor its merchant is stored.
						values.put("top_offer_redeemability", outletsItems.getJSONObject(i).getInt("top_offer_redeemability"));
						values.put("merchant_id", outletsItems.getJSONObject(i).getJSONObject("merchant").getInt("id"));
						// The location code comes from the parameter, not the JSON, so
						// removeOutletsItems and getOutletsItems must be given the same code to
						// find these rows.
						values.put("location_id", countryCode);
						// Stored as 1 or 0; an absent flag counts as not purchased.
						if(outletsItems.getJSONObject(i).has("is_purchased")){
							if(outletsItems.getJSONObject(i).getBoolean("is_purchased")){
								values.put("is_purchased", 1);
							}else{
								values.put("is_purchased", 0);
							}
						}else{
							values.put("is_purchased", 0);
						}
				        db.insert(TABLE_OUTLETS, null, values);
				        
				        // The merchant row is inserted after its outlet; if that insert fails
				        // because the merchant id already exists, the outlet row still stands.
				        JSONObject marchentJsonObj = outletsItems.getJSONObject(i).getJSONObject("merchant");//TABLE_MARCHENTS
				        if(marchentJsonObj != null){
				        		ContentValues valueOfMarceht = new ContentValues();
				        		valueOfMarceht.put("id", marchentJsonObj.getInt("id"));
				        		if(marchentJsonObj.has("name"))valueOfMarceht.put("name", marchentJsonObj.getString("name"));
				        		if(marchentJsonObj.has("description"))valueOfMarceht.put("description", marchentJsonObj.getString("description"));
				        		if(marchentJsonObj.has("category"))valueOfMarceht.put("category", marchentJsonObj.getString("category"));
				        		if(marchentJsonObj.has("logo_url"))valueOfMarceht.put("logo_url", marchentJsonObj.getString("logo_url"));
				        		if(marchentJsonObj.has("logo_small_url"))valueOfMarceht.put("logo_small_url", marchentJsonObj.getString("logo_small_url"));
								if(marchentJsonObj.has("photo_url"))valueOfMarceht.put("photo_url", marchentJsonObj.getString("photo_url"));
				        		if(marchentJsonObj.has("cuisine"))valueOfMarceht.put("cuisine", marchentJsonObj.getString("cuisine"));
				        		valueOfMarceht.put("location_id", countryCode);
				        		db.insert(TABLE_MARCHENTS, null, valueOfMarceht);
						}
					} catch (Exception e) {
					}
				}
			}

		} catch (Exception e) {
		}
		closeDb();
	}
	
	/**
	 * Joins each outlet to its merchant and keeps rows where any requested category appears in the
	 * merchant's category list, limited to one location and one page. categories is spliced into
	 * the SQL, so the caller must pass comma-separated SQL literals: "'Leisure','Kids'" becomes
	 * SELECT 'Leisure' AS c UNION SELECT 'Kids' AS c.
	 */
	public JSONArray getOutletsItems(String categories, String countryCode, int sortType, String limitPerPage, int pageOffSet, double currentLat, double currentLon){
		JSONArray outletsJsonArray = new JSONArray();
		try {
			// Sorting uses the distance stored from the server, not the distance recomputed for
			// the output, so the order may differ from the returned distance values.
			String qrPart =  " ORDER BY distance";
			if(sortType == 1){
				qrPart = " ORDER BY "+TABLE_MARCHENTS+".name";
			}
			SQLiteDatabase db = this.getReadableDatabase();
			// The instr test wraps both sides in ", " and ",": a merchant category "Leisure, Kids"
			// becomes ", Leisure, Kids," and c = 'Kids' becomes ", Kids,", which is found;
			// "Kidsplay" would not match. With limitPerPage "20" and pageOffSet 40 the page holds
			// rows 41–60.
			Cursor dbCursor = db.rawQuery("SELECT * FROM "+TABLE_OUTLETS+", "+TABLE_MARCHENTS+" WHERE "+TABLE_OUTLETS+".merchant_id="+TABLE_MARCHENTS+".id AND EXISTS (SELECT 1 FROM (SELECT "+categories.replace(",", " AS c UNION SELECT ")+" AS c) WHERE instr(', '||"+TABLE_MARCHENTS+".category||',', ', '||c||',') > 0) AND "+TABLE_OUTLETS+".location_id=?"+qrPart+" LIMIT "+limitPerPage+" OFFSET "+pageOffSet, new String[] { countryCode });
			// looping through all rows and adding to list
			if (dbCursor.moveToFirst()) {
				do {
					try {
						JSONObject tempJSon = new JSONObject();
						JSONObject tempMarchent = new JSONObject();
						try {
								// Columns are read by position, and each JSON key is the cursor's
								// column name, so the output keys follow the table definitions.
								tempJSon.put(dbCursor.getColumnName(0), dbCursor.getInt(0));
								tempJSon.put(dbCursor.getColumnName(1), dbCursor.getString(1));
								tempJSon.put(dbCursor.getColumnName(2), dbCursor.getString(2));
								tempJSon.put(dbCursor.getColumnName(3), dbCursor.getString(3));
								tempJSon.put(dbCursor.getColumnName(4), dbCursor.getString(4));
								tempJSon.put(dbCursor.getColumnName(5), dbCursor.getString(5));
								tempJSon.put(dbCursor.getColumnName(6), dbCursor.getDouble(6));
								tempJSon.put(dbCursor.getColumnName(7), dbCursor.getDouble(7));
								tempJSon.put(dbCursor.getColumnName(8), dbCursor.getString(8));
								tempJSon.put(dbCursor.getColumnName(9), dbCursor.getLong(9));
								tempJSon.put(dbCursor.getColumnName(10), dbCursor.getInt(10));
								tempJSon.put(dbCursor.getColumnName(11), dbCursor.getString(11));
								// Overwrites the stored distance from column 9 with the metres
								// between the caller's position and the outlet's lat/lng (columns
								// 6 and 7).
								tempJSon.put("distance", calculateDifference(currentLat, currentLon, dbCursor.getDouble(6), dbCursor.getDouble(7)));
								
								// Indices 12 and 13 are the outlet's merchant_id and location_id,
								// yet they are placed in the merchant object.
								tempMarchent.put(dbCursor.getColumnName(12), dbCursor.getInt(12));
								tempMarchent.put(dbCursor.getColumnName(13), dbCursor.getString(13));
								// A NULL is_purchased reads as 0 and becomes false.
								if(dbCursor.getInt(14) == 1){
									tempJSon.put(dbCursor.getColumnName(14), true);
								}else{
									tempJSon.put(dbCursor.getColumnName(14), false);
								}
								
								// merchant
								
								tempMarchent.put(dbCursor.getColumnName(15), dbCursor.getString(15));
								tempMarchent.put(dbCursor.getColumnName(16), dbCursor.getString(16));
								tempMarchent.put(dbCursor.getColumnName(17), dbCursor.getString(17));
								tempMarchent.put(dbCursor.getColumnName(18), dbCursor.getString(18));
								tempMarchent.put(dbCursor.getColumnName(19), dbCursor.getString(19));
								tempMarchent.put(dbCursor.getColumnName(20), dbCursor.getString(20));
								tempMarchent.put(dbCursor.getColumnName(21), dbCursor.getString(21));
								// The merchant object ends up with merchant_id, location_id and
								// columns 15–21 (the merchant's id, name, description, category,
								// both logo URLs and cuisine); photo_url and the merchant's own
								// location_id are not copied.
								tempJSon.put("merchant", tempMarchent);
								outletsJsonArray.put(tempJSon);
						} catch (Exception e) {
						}
					} catch (OutOfMemoryError e) {
						// Running out of memory ends the loop, returning the rows built so far; an
						// error within one row is absorbed by the inner catch and only that row is
						// skipped.
						break;
					} catch (Exception e) {
						break;
					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		closeDb();
		return outletsJsonArray;
	}
	
	
	/**
	 * Builds the same outlet/merchant JSON as getOutletsItems, but filters on the given merchant
	 * ids instead of a location, so it has no bound arguments. An empty id list gives "IN ()" and
	 * an empty result.
	 */
	public JSONArray getFavoritesOutletsItems(String categories, int sortType, String limitPerPage, int pageOffSet, ArrayList<Integer> indsArrayList, double currentLat, double currentLon){
		JSONArray outletsJsonArray = new JSONArray();
		try {
			String qrPart =  " ORDER BY distance";
			if(sortType == 1){
				qrPart = " ORDER BY "+TABLE_MARCHENTS+".name";
			}
			SQLiteDatabase db = this.getReadableDatabase();
			// a merchant's category is a list ("Leisure, Kids"): any of its categories may match
			Cursor dbCursor = db.rawQuery("SELECT * FROM "+TABLE_OUTLETS+", "+TABLE_MARCHENTS+" WHERE "+TABLE_OUTLETS+".merchant_id="+TABLE_MARCHENTS+".id AND EXISTS (SELECT 1 FROM (SELECT "+categories.replace(",", " AS c UNION SELECT ")+" AS c) WHERE instr(', '||"+TABLE_MARCHENTS+".category||',', ', '||c||',') > 0)"+" AND "+TABLE_MARCHENTS+".id IN ("+(indsArrayList.toString().replace("[", "").replace("]", ""))+") "+qrPart+" LIMIT "+limitPerPage+" OFFSET "+pageOffSet, null);
			// looping through all rows and adding to list
			if (dbCursor.moveToFirst()) {
				do {
					try {
						JSONObject tempJSon = new JSONObject();
						JSONObject tempMarchent = new JSONObject();
						try {
								tempJSon.put(dbCursor.getColumnName(0), dbCursor.getInt(0));
								tempJSon.put(dbCursor.getColumnName(1), dbCursor.getString(1));
								tempJSon.put(dbCursor.getColumnName(2), dbCursor.getString(2));
								tempJSon.put(dbCursor.getColumnName(3), dbCursor.getString(3));
								tempJSon.put(dbCursor.getColumnName(4), dbCursor.getString(4));
								tempJSon.put(dbCursor.getColumnName(5), dbCursor.getString(5));
								tempJSon.put(dbCursor.getColumnName(6), dbCursor.getDouble(6));
								tempJSon.put(dbCursor.getColumnName(7), dbCursor.getDouble(7));
								tempJSon.put(dbCursor.getColumnName(8), dbCursor.getString(8));
								tempJSon.put(dbCursor.getColumnName(9), dbCursor.getLong(9));
								tempJSon.put(dbCursor.getColumnName(10), dbCursor.getInt(10));
								tempJSon.put(dbCursor.getColumnName(11), dbCursor.getString(11));
								tempJSon.put("distance", calculateDifference(currentLat, currentLon, dbCursor.getDouble(6), dbCursor.getDouble(7)));
								
								tempMarchent.put(dbCursor.getColumnName(12), dbCursor.getInt(12));
								tempMarchent.put(dbCursor.getColumnName(13), dbCursor.getString(13));
								if(dbCursor.getInt(14) == 1){
									tempJSon.put(dbCursor.getColumnName(14), true);
								}else{
									tempJSon.put(dbCursor.getColumnName(14), false);
								}
								
								// merchant
								
								tempMarchent.put(dbCursor.getColumnName(15), dbCursor.getString(15));
								tempMarchent.put(dbCursor.getColumnName(16), dbCursor.getString(16));
								tempMarchent.put(dbCursor.getColumnName(17), dbCursor.getString(17));
								tempMarchent.put(dbCursor.getColumnName(18), dbCursor.getString(18));
								tempMarchent.put(dbCursor.getColumnName(19), dbCursor.getString(19));
								tempMarchent.put(dbCursor.getColumnName(20), dbCursor.getString(20));
								tempMarchent.put(dbCursor.getColumnName(21), dbCursor.getString(21));
								tempJSon.put("merchant", tempMarchent);
								outletsJsonArray.put(tempJSon);
						} catch (Exception e) {
						}
					} catch (OutOfMemoryError e) {
						break;
					} catch (Exception e) {
						break;
					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
		closeDb();
		return outletsJsonArray;
	}
	
	/**
	 * A null array leaves the table untouched; any other array first clears it, so an empty array
	 * removes every location. An item without id is skipped.
	 */
	public void addLocationsItems(JSONArray counrtiesJsonArray){
		if(counrtiesJsonArray != null){
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				db.delete(TABLE_LOCATIONS, null, null);
				for (int i = 0; i < counrtiesJsonArray.length(); i++) {
					try {
						ContentValues values = new ContentValues();
						values.put("id", counrtiesJsonArray.getJSONObject(i).getInt("id"));
						if(counrtiesJsonArray.getJSONObject(i).has("currency"))values.put("currency", counrtiesJsonArray.getJSONObject(i).getString("currency"));
						if(counrtiesJsonArray.getJSONObject(i).has("name"))values.put("name", counrtiesJsonArray.getJSONObject(i).getString("name"));
						if(counrtiesJsonArray.getJSONObject(i).has("lat"))values.put("lat", counrtiesJsonArray.getJSONObject(i).getString("lat"));
						if(counrtiesJsonArray.getJSONObject(i).has("lng"))values.put("lng", counrtiesJsonArray.getJSONObject(i).getString("lng"));
						if(counrtiesJsonArray.getJSONObject(i).has("language"))values.put("language", counrtiesJsonArray.getJSONObject(i).getString("language"));
						// When "active" is absent the column stays NULL, which getLocations reads
						// as 0 and returns as false.
						if(counrtiesJsonArray.getJSONObject(i).has("active")){
							if(counrtiesJsonArray.getJSONObject(i).getBoolean("active")){
								values.put("active", 1);
							}else{
								values.put("active", 0);
							}
						}
				        db.insert(TABLE_LOCATIONS, null, values);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
		}
		closeDb();
	}

	/**
	 * Relies on the column order id, name, currency, active, lat, lng, language; lat and lng are
	 * returned as strings.
	 */
	public JSONArray getLocations(){
		JSONArray countriesJsonArray = new JSONArray();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor dbCursor = db.rawQuery("SELECT * FROM "+TABLE_LOCATIONS, null);
			// looping through all rows and adding to list
			if (dbCursor.moveToFirst()) {
				do {
					try {
						JSONObject tempJSon = new JSONObject();
						try {
								tempJSon.put(dbCursor.getColumnName(0), dbCursor.getInt(0));
								tempJSon.put(dbCursor.getColumnName(1), dbCursor.getString(1));
								tempJSon.put(dbCursor.getColumnName(2), dbCursor.getString(2));
								if(dbCursor.getInt(3) == 1){
									tempJSon.put(dbCursor.getColumnName(3), true);
								}else{
									tempJSon.put(dbCursor.getColumnName(3), false);
								}
								tempJSon.put(dbCursor.getColumnName(4), dbCursor.getString(4));
								tempJSon.put(dbCursor.getColumnName(5), dbCursor.getString(5));
								tempJSon.put(dbCursor.getColumnName(6), dbCursor.getString(6));
								countriesJsonArray.put(tempJSon);
						} catch (Exception e) {
						}
					} catch (Exception e) {
						break;
					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (Exception e) {
		}
		closeDb();
		return countriesJsonArray;
	}
	
	
	/**
	 * Clears the currencies of every language, then stores these tagged with the given one. A
	 * repeated id in the array fails its insert, so only the first is kept.
	 */
	public void addCurenciesItems(JSONArray currencies, String language){
		if(currencies != null){
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				db.delete(TABLE_CURRENCIES, null, null);
				for (int i = 0; i < currencies.length(); i++) {
					try {
						ContentValues values = new ContentValues();
						values.put("id", currencies.getJSONObject(i).getString("id"));
						if(currencies.getJSONObject(i).has("name"))values.put("name", currencies.getJSONObject(i).getString("name"));
						if(currencies.getJSONObject(i).has("translated_currency"))values.put("translated_currency", currencies.getJSONObject(i).getString("translated_currency"));
						values.put("language", language);
				        db.insert(TABLE_CURRENCIES, null, values);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
		}
		closeDb();
	}

	/**
	 * Returns id, name and translated_currency for each row; the language column is used only as
	 * the filter and is not copied into the output.
	 */
	public JSONArray getCurriencies(String language){
		JSONArray curenciesJsonArray = new JSONArray();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor dbCursor = db.rawQuery("SELECT * FROM "+TABLE_CURRENCIES+" WHERE language = ?", new String[] { language });
			// looping through all rows and adding to list
			if (dbCursor.moveToFirst()) {
				do {
					try {
						JSONObject tempJSon = new JSONObject();
						try {
								tempJSon.put(dbCursor.getColumnName(0), dbCursor.getString(0));
								tempJSon.put(dbCursor.getColumnName(1), dbCursor.getString(1));
								tempJSon.put(dbCursor.getColumnName(2), dbCursor.getString(2));
								curenciesJsonArray.put(tempJSon);
						} catch (Exception e) {
						}
					} catch (Exception e) {
						break;
					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (Exception e) {
		}
		closeDb();
		return curenciesJsonArray;
	}
	
	/**
	 * Same replace-all pattern as addCurenciesItems: every stored country is deleted whatever its
	 * language, and a repeated id keeps only the first.
	 */
	public void addCountires(JSONArray countiresArray, String language){
		if(countiresArray != null){
			try {
				SQLiteDatabase db = this.getWritableDatabase();
				db.delete(TABLE_RESIDENTAL_COUNTRIES, null, null);
				for (int i = 0; i < countiresArray.length(); i++) {
					try {
						ContentValues values = new ContentValues();
						values.put("id", countiresArray.getJSONObject(i).getString("id"));
						if(countiresArray.getJSONObject(i).has("name"))values.put("name", countiresArray.getJSONObject(i).getString("name"));
						if(countiresArray.getJSONObject(i).has("shortname"))values.put("shortname", countiresArray.getJSONObject(i).getString("shortname"));
						values.put("language", language);
				        db.insert(TABLE_RESIDENTAL_COUNTRIES, null, values);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
		}
		closeDb();
	}
	
	/**
	 * Converts each matching row into a CountryItemModel using columns 0–2 (id, name, shortname);
	 * a row that fails is skipped.
	 */
	public ArrayList<CountryItemModel> getCountries(String language){
		ArrayList<CountryItemModel> countriesList = new ArrayList<CountryItemModel>();
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor dbCursor = db.rawQuery("SELECT * FROM "+TABLE_RESIDENTAL_COUNTRIES+" WHERE language = ?", new String[] { language });
			// looping through all rows and adding to list
			if (dbCursor.moveToFirst()) {
				do {
					try {
						CountryItemModel tempModel = new CountryItemModel();
						try {
							tempModel.setId(dbCursor.getString(0));
							tempModel.setName(dbCursor.getString(1));
							tempModel.setShortname(dbCursor.getString(2));
							countriesList.add(tempModel);
						} catch (Exception e) {
						}
					} catch (Exception e) {
						break;
					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (Exception e) {
		}
		closeDb();
		return countriesList;
	}
	
	
	
	// Haversine distance in metres
	private double calculateDifference(double placeOneLat, double placeOneLng, double placeTwoLat, double placeTwoLng){
		double meterDistance = 0;
		try {
			// Intermediate values are cast to float, so results carry roughly seven significant
			// digits. Example: one degree of latitude apart on the same meridian gives dLat ≈
			// 0.017453 rad, c ≈ 0.017453, and 6371 × 0.017453 × 1000 ≈ 111,195 m.
			float dLat = (float) Math.toRadians(placeTwoLat - placeOneLat);
		    float dLon = (float) Math.toRadians(placeTwoLng - placeOneLng);
		    float lat_Start = (float) Math.toRadians(placeOneLat);
		    float lat_End = (float) Math.toRadians(placeTwoLat);
		    float temp_variable = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2)
		                     + Math.sin(dLon / 2) * Math.sin(dLon / 2) 
		                     * Math.cos(lat_Start) 
		                     * Math.cos(lat_End));
		    float c = (float) (2 * Math.atan2(Math.sqrt(temp_variable), Math.sqrt(1 - temp_variable)));
		    // 6371 is the mean Earth radius in kilometres that the Haversine formula uses;
		    // multiplying by 1000 converts to metres.
		    meterDistance = 6371 * c * 1000;
		} catch (Exception e) {
		}
	    
	    return meterDistance;
	}
	
	/**
	 * For each merchant object, copies name and cuisine into the merchant row with that id and
	 * name into merchant_name of its outlets. Each item has its own try; a null array ends the
	 * method in the outer catch with nothing changed.
	 */
	public void updatesFavouritesItems(JSONArray tempJsonArray){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			JSONObject tempCurentJson = null;
			for (int i = 0; i < tempJsonArray.length(); i++) {
				try {
					tempCurentJson = tempJsonArray.getJSONObject(i);
					ContentValues values = new ContentValues();
			        if (tempCurentJson.has("name")){
			        	values.put("name", tempCurentJson.getString("name"));
			        }
			        if (tempCurentJson.has("cuisine")){
			        	values.put("cuisine", tempCurentJson.getString("cuisine"));
			        }
			        // If the object has neither name nor cuisine, the values are empty, update
			        // throws and the item is skipped.
			        db.update(TABLE_MARCHENTS, values, "id=?", new String[] { tempCurentJson.getString("id")});
			        
			        // Cleared and reused so cuisine is not sent to the outlets table, which has no
			        // such column; without a name the values are empty again and the outlet update
			        // throws after the merchant update has already run.
			        values.clear();
			        if (tempCurentJson.has("name")){
			        	values.put("merchant_name", tempCurentJson.getString("name"));
			        }
			        db.update(TABLE_OUTLETS, values, "merchant_id=?", new String[] { tempCurentJson.getString("id")});
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
        closeDb();
	}
	

}
