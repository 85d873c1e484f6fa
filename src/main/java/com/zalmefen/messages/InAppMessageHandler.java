/*
 * Drives in-app messages tied to trigger points. A sync replaces the local in-app message table
 * with the server's list of message id, trigger point, start date and end date. A later trigger
 * check reads one row for that trigger point. If the current time falls inside the row's window,
 * it fetches the message body by id in the user's language and shows it in one of four dialog
 * styles chosen by its position. Showing a message reports it as seen, deletes its local row so
 * that trigger will not show it again until the next sync, and logs an analytics event named for
 * the trigger.
 */
package com.zalmefen.messages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.flurry.android.FlurryAgent;
import com.zalmefen.common.DatabaseHandler;
import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PostGetRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;
import com.zalmefen.sabbentertainer.EntertainerAppClass;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppMessageHandler {
	/**
	 * Trigger point ids. They are matched against the trg_pnt value stored for each message and
	 * passed back as the request id, so a shown message can be logged under its trigger.
	 */
	public static final int APP_LAUNCH = 1;
	public static final int LOGIN_IN = 2;
	public static final int VIP_LOGIN = 3;
	public static final int SIGN_UP = 4;
	public static final int VIP_SIGN_UP = 5;
	public static final int MY_OFFERS = 6;
	public static final int NEW_OFFERS = 7;
	public static final int MONTHLY_OFFERS = 8;
	public static final int LOCKED_OFFERS = 9;
	public static final int MY_SAVINGS = 10;
	public static final int REDEMPTION_HISTORY = 11;
	public static final int PURCHASE_HISTORY = 12;
	public static final int SEARCH = 13;
	public static final int MERCHANT_DETAIL = 14;
	public static final int FAVOURITES = 15;
	public static final int ADD_TO_FAVORITE = 16;
	public static final int MAP_ACTION = 17;
	public static final int REDEEM_SUCCESS = 18;
	public static final int REDEEM_FALURE = 19;
	public static final int BUY_PAGE_PRODUCTS = 20;
	public static final int BUY_PAGE_PRODUCT_DEATAIL =21;
	public static final int LOCATION_CHANGE = 22;
	public static final int LOGOUT = 23;
	public static final int TRAVEL_OFFERS = 24;
	
	/**
	 * Built on first use in checkValidityTimeAndId and reused for every later parse.
	 */
	private static SimpleDateFormat dateTimeFormator;
	
	/**
	 * Fetches the message list with a GET, since the post values are null. A non-null body is
	 * handed to SyncInAppMessagesToDBThread on a new thread to parse and store.
	 */
	public static void syncInAppMessages(String userID, String locationID) {
		try {
			PostGetRequestAsyncThread postGetRequest = new PostGetRequestAsyncThread(new OnThreadCompleted() {

				@Override
				public void onThreadCompleted(String result, int threadId) {
					// A null result leaves the stored messages unchanged.
					if (result != null) {
						new Thread(new SyncInAppMessagesToDBThread(result,
								threadId)).start();
					}
				}
			}, null,
					WebservicesLinks.getSyncInAppApi(userID, locationID, "2"),
					0);
			postGetRequest.executeTask();
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Deletes every stored message. A null context falls back to the application context.
	 */
	public static void emptyMessageDB(Context context) {
		try {
			SQLiteDatabase db;
			if (context != null) {				
				db = DatabaseHandler.getHelper(context).getWritableDatabase();
			} else {
				db = DatabaseHandler.getHelper(EntertainerAppClass.getContext())
						.getWritableDatabase();
			}
			db.delete(DatabaseHandler.TABLE_IN_APP_MESSAGES, null, null);
		} catch (Exception ex) {

		}
	}

	/**
	 * Replaces the stored messages with the server list. A body without a messages array throws
	 * before the delete, so the old rows stay. Once the delete has run, a row missing any of its
	 * four fields is skipped by itself while the rest are still inserted.
	 */
	public static void insertMesagesToDB(String result, int threadId) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray messageArray = jsonObject.getJSONArray("messages");
			SQLiteDatabase db = DatabaseHandler.getHelper(
					EntertainerAppClass.getContext()).getWritableDatabase();
			db.delete(DatabaseHandler.TABLE_IN_APP_MESSAGES, null, null);
			if (messageArray.length() > 0) {

				for (int i = 0; i < messageArray.length(); i++) {
					try {
						ContentValues values = new ContentValues();
						values.put("msg_id", messageArray
								.getJSONObject(i).getInt("msg_id"));
						values.put("trg_pnt", messageArray
								.getJSONObject(i).getInt("trg_pnt"));
						values.put("s_date",
								messageArray.getJSONObject(i).getString(
										"s_date"));
						values.put("e_date",
								messageArray.getJSONObject(i).getString(
										"e_date"));
						db.insert(DatabaseHandler.TABLE_IN_APP_MESSAGES, null,
								values);
					} catch (Exception ex) {

					}
				}

				// Listeners are told of a completed sync only when the list was non-empty. An
				// empty list just leaves the table cleared.
				Intent broadCastIntent = new Intent("com.zalmefen.sabbentertainer");
				broadCastIntent.putExtra("in_app_sync_complete", "");
				EntertainerAppClass.getContext().sendBroadcast(broadCastIntent);
			} else {
				db.delete(DatabaseHandler.TABLE_IN_APP_MESSAGES, null, null);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Called when the user reaches a trigger point. It reads at most one stored message for that
	 * point and, if its date window holds now, fetches and shows it. No row, an out-of-window row
	 * or any database error ends quietly with nothing shown.
	 */
	public static void handleTrigerCheck(Context context, int trigerPointID) {
		ArrayList<JSONObject> jsonItems = null;
		try {
			SQLiteDatabase db = DatabaseHandler.getHelper(
					EntertainerAppClass.getContext()).getWritableDatabase();
			Cursor dbCursor = db
					.rawQuery(
							"SELECT * FROM "
									+ DatabaseHandler.TABLE_IN_APP_MESSAGES
									+ " WHERE " + "trg_pnt"
									+ "=" + trigerPointID + " LIMIT 1",
							null);
			if (dbCursor.moveToFirst()) {
				jsonItems = new ArrayList<JSONObject>();
				do {
					JSONObject tempJSon = new JSONObject();
					try {
						// JSON keys are the table's own column names, with column 0 read as an int
						// and columns 1 to 3 as strings. checkValidityTimeAndId therefore finds
						// msg_id, s_date and e_date only if they are among the first four columns
						// under those names.
						tempJSon.put(dbCursor.getColumnName(0),
								dbCursor.getInt(0));
						tempJSon.put(dbCursor.getColumnName(1),
								dbCursor.getString(1));
						tempJSon.put(dbCursor.getColumnName(2),
								dbCursor.getString(2));
						tempJSon.put(dbCursor.getColumnName(3),
								dbCursor.getString(3));
						jsonItems.add(tempJSon);
					} catch (Exception ex) {

					}
				} while (dbCursor.moveToNext());
			}
			dbCursor.close();
		} catch (Exception ex) {

		}
		if (jsonItems != null && jsonItems.size() > 0) {
			// Only the first row is used, and the query's LIMIT 1 means there is at most one.
			int msgID = checkValidityTimeAndId(jsonItems.get(0));
			if (msgID != -1) {
				makeMesageFeatchCall(context, msgID, trigerPointID);
			}
		}
	}

	// synchronized: triggers run on threads of their own and share the one SimpleDateFormat, which is not thread-safe
	private static synchronized int checkValidityTimeAndId(JSONObject jsonObject) {
		try {
			if (dateTimeFormator == null) {
				dateTimeFormator = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			}
			// s_date must carry both a date and a time. e_date is a bare day that gets its last
			// second appended, so a message ending on a given day stays valid through 23:59:59 of
			// that day. A value in any other shape fails to parse and gives -1, as if the message
			// were out of window.
			Date startDateTime = dateTimeFormator.parse(jsonObject
					.getString("s_date"));
			Date endDateTime = dateTimeFormator.parse(jsonObject
					.getString("e_date") + " 23:59:59");
			long currentTimeInMilliseconds = Calendar.getInstance()
					.getTimeInMillis();
			// Both ends are inclusive. Outside the window, -1 tells the caller not to fetch
			// anything.
			if (currentTimeInMilliseconds >= startDateTime.getTime()
					&& currentTimeInMilliseconds <= endDateTime.getTime()) {
				return jsonObject.getInt("msg_id");
			} else {
				return -1;
			}
		} catch (Exception ex) {

		}
		return -1;
	}

	/**
	 * The trigger point id is passed as the request id so showMessage can pick the matching
	 * analytics event. The context is carried through the request so the dialog is built on the
	 * screen that fired the trigger.
	 */
	private static void makeMesageFeatchCall(Context context, int msgID, int idCall) {
		try {
			PostGetRequestContextAsyncThread postGetRequest = new PostGetRequestContextAsyncThread(
					context, new OnThreadCompletedContext() {

						@Override
						public void onThreadCompleted(Context context,
								String result, int threadId) {
							InAppMessageHandler.showMessage(context, result, threadId);
						}
					}, null,
					WebservicesLinks.getInAppMessageApi(msgID,
							LoginUserInfo.getUserLanguage(EntertainerAppClass
									.getContext())), idCall);
			postGetRequest.executeTask();
		} catch (Exception ex) {

		}
	}
	
	private static void showMessage(Context context, String result, int trigerId){
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.has("messages")) {
				// The text is read from the key m_ followed by the user's language. A message
				// without text in that language throws here, and then nothing is shown, reported
				// as seen or logged.
				String message = parseMessage(jsonObject.getJSONObject("messages").getString(
									"m_" + LoginUserInfo.getUserLanguage(EntertainerAppClass
													.getContext())));
				
				// top and bottom use DialogBannerTopBottom. middle uses DialogMessageMiddleFull,
				// and any other position value falls through to that same dialog in its full
				// style. A missing position key throws and nothing is shown.
				if (jsonObject.getJSONObject("messages").getString("position").equals("top")){
					showTopBanner(context, message);
				}else if (jsonObject.getJSONObject("messages").getString("position").equals("bottom")){
					showBottomBanner(context, message);
				}else if (jsonObject.getJSONObject("messages").getString("position").equals("middle")){
					showMiddleBanner(context, message);
				}else {
					showFullBanner(context, message);
				}
				
				// ADD MESSAGE SEEN API CALL
				String msgID = jsonObject.getJSONObject("messages").getString("msg_id");
				makeMessageSeenCall(msgID);
				//ADD FLURRY LOG
				handleTrigerFlurryLog(trigerId);
			}
		} catch (Exception ex) {

		}
	}
	
	private static void handleTrigerFlurryLog(int trigerApp){
		// Each trigger maps to one event name, and an unknown id logs nothing. Every call is
		// wrapped on its own, so an analytics failure cannot escape the handler.
		switch (trigerApp) {
		case APP_LAUNCH:
			try {
				FlurryAgent.logEvent("InAppTrigerAppLaunch");
			} catch (Exception ex) {

			}
			break;
		case LOGIN_IN:
			try {
				FlurryAgent.logEvent("InAppTrigerLogin");
			} catch (Exception ex) {

			}
			break;
		case VIP_LOGIN:
			try {
				FlurryAgent.logEvent("InAppTrigerVIPLogin");
			} catch (Exception ex) {

			}
			break;
		case SIGN_UP:
			try {
				FlurryAgent.logEvent("InAppTrigerSignUp");
			} catch (Exception ex) {

			}
			break;
		case VIP_SIGN_UP:
			try {
				FlurryAgent.logEvent("InAppTrigerSignUpVip");
			} catch (Exception ex) {

			}
			break;
		case MY_OFFERS:
			try {
				FlurryAgent.logEvent("InAppTrigerMyOffers");
			} catch (Exception ex) {

			}
			break;
		case NEW_OFFERS:
			try {
				FlurryAgent.logEvent("InAppTrigerNewOffers");
			} catch (Exception ex) {

			}
			break;
		case MONTHLY_OFFERS:
			try {
				FlurryAgent.logEvent("InAppTrigerMonthlyOffers");
			} catch (Exception ex) {

			}
			break;
		case LOCKED_OFFERS:
			try {
				FlurryAgent.logEvent("InAppTrigerLockedOffers");
			} catch (Exception ex) {

			}
			break;
		case MY_SAVINGS:
			try {
				FlurryAgent.logEvent("InAppTrigerMySavings");
			} catch (Exception ex) {

			}
			break;
		case REDEMPTION_HISTORY:
			try {
				FlurryAgent.logEvent("InAppTrigerRedemptionHistory");
			} catch (Exception ex) {

			}
			break;
		case PURCHASE_HISTORY:
			try {
				FlurryAgent.logEvent("InAppTrigerPurchaseHistory");
			} catch (Exception ex) {

			}
			break;
		case SEARCH:
			try {
				FlurryAgent.logEvent("InAppTrigerSearch");
			} catch (Exception ex) {

			}
			break;
		case MERCHANT_DETAIL:
			try {
				FlurryAgent.logEvent("InAppTrigerMerchantDetail");
			} catch (Exception ex) {

			}
			break;
		case FAVOURITES:
			try {
				FlurryAgent.logEvent("InAppTrigerFavourites");
			} catch (Exception ex) {

			}
			break;
		case ADD_TO_FAVORITE:
			try {
				FlurryAgent.logEvent("InAppTrigerAddToFavorite");
			} catch (Exception ex) {

			}
			break;
		case MAP_ACTION:
			try {
				FlurryAgent.logEvent("InAppTrigerMapOpen");
			} catch (Exception ex) {

			}
			break;
		case REDEEM_SUCCESS:
			try {
				FlurryAgent.logEvent("InAppTrigerRedeemSuccess");
			} catch (Exception ex) {

			}
			break;
		case REDEEM_FALURE:
			try {
				FlurryAgent.logEvent("InAppTrigerRedeemFaliure");
			} catch (Exception ex) {

			}
			break;
		case BUY_PAGE_PRODUCTS:
			try {
				FlurryAgent.logEvent("InAppTrigerBuyItemList");
			} catch (Exception ex) {

			}
			break;
		case BUY_PAGE_PRODUCT_DEATAIL:
			try {
				FlurryAgent.logEvent("InAppTrigerBuyItemDetail");
			} catch (Exception ex) {

			}
			break;
			
		case LOCATION_CHANGE:
			try {
				FlurryAgent.logEvent("InAppTrigerLocationChange");
			} catch (Exception ex) {

			}
			break;
			
		case LOGOUT:
			try {
				FlurryAgent.logEvent("InAppTrigerLogout");
			} catch (Exception ex) {

			}
			break;
		case TRAVEL_OFFERS:
			try {
				FlurryAgent.logEvent("InAppTrigerTravelOffers");
			} catch (Exception ex) {

			}
			break;
		default:
			break;
		}
	}
	
	private static void makeMessageSeenCall(String messageID){
		try{	
			// With no listener, the seen report is sent and its reply is ignored.
			PostGetRequestAsyncThread postGetRequest = new PostGetRequestAsyncThread(
					null, null,
					WebservicesLinks.getInAppMessageSeen(LoginUserInfo.getUserID(EntertainerAppClass
							.getContext()), messageID), 11);
			postGetRequest.executeTask();
			
			SQLiteDatabase db = DatabaseHandler.getHelper(
					EntertainerAppClass.getContext()).getWritableDatabase();
			
			// The local row is removed right after sending, without waiting for the server. The
			// message is then not found for its trigger again until a later sync stores it.
			db.delete(DatabaseHandler.TABLE_IN_APP_MESSAGES, "msg_id" + "=?",
								new String[] {messageID});
		}catch(Exception ex){
			
		}
	}

	private static String parseMessage(String string){
		return string;
	}
	
	private static void showTopBanner(Context context, String message){
		new DialogBannerTopBottom(context, message, "top").show();
	}
	
	private static void showBottomBanner(Context context, String message){
		new DialogBannerTopBottom(context, message, "bottom").show();
	}
	
	private static void showMiddleBanner(Context context, String message){
		new DialogMessageMiddleFull(context, message, "middle").show();
	}
	
	private static void showFullBanner(Context context, String message){
		new DialogMessageMiddleFull(context, message, "full").show();
	}
	
}
