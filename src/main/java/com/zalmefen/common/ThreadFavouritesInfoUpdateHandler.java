/*
 * Refreshes the stored details of the logged-in user's favourite merchants. doUpdate reads the
 * favourite ids from the local database and sends a GET request carrying them. The response
 * returns to onThreadCompleted, which extracts the returned array and hands it to the inner
 * AsyncTask, which writes it to the database off the main thread. The database handler field is
 * shared by the outer object and that task, and any failure is swallowed, so the stored favourites
 * stay as they were.
 */
package com.zalmefen.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadFavouritesInfoUpdateHandler implements OnThreadCompleted{

	private Context context;
	private DatabaseHandler dbHandler;
	public ThreadFavouritesInfoUpdateHandler(Context context) {
		this.context = context;
	}
	
	public void doUpdate(){
		try {
			dbHandler = new DatabaseHandler(context);
			ArrayList<Integer> favsIds = dbHandler.getFavouritesIdsList(LoginUserInfo.getUserID(context));
			if(favsIds != null && favsIds.size() > 0){
				// ArrayList.toString gives for example "[4, 7, 9]"; stripping the brackets leaves
				// "4, 7, 9", and the later removal of spaces from the whole query turns it into
				// "4,7,9".
				String idsString = favsIds.toString().replace("[", "").replace("]", "");
				String urlPart = "?session_token=" + LoginUserInfo.getSessionToken(context) 
						+"&merchant_ids="+idsString+ "&language=" + URLEncoder.encode(LoginUserInfo.getUserLanguage(context), "UTF-8") ;
				new PostGetRequestAsyncThread(this, null, WebservicesLinks.getFavouriteOutletsUpdate() + (urlPart.replace(" ", "")), 0).executeTask();
			}
		} catch (Exception e) { }
	}

	@Override
	public void onThreadCompleted(String result, int threadId) {
		try {
			if (result != null) {
				JSONObject tempJson = new JSONObject(result);
				JSONArray tempJsonArray;
				// The array is read from either a result or a results key; if neither exists,
				// getJSONArray throws and the update is silently dropped.
				if(tempJson.has("result")){
					tempJsonArray = tempJson.getJSONArray("result");
				}else{
					tempJsonArray = tempJson.getJSONArray("results");
				}
				if(tempJsonArray != null && tempJsonArray.length() > 0)
				new ThreadFavouritesInfoUpdate( context, tempJsonArray).executeTask();
			} 
		} catch (Exception e) { }
	}
	
	public class ThreadFavouritesInfoUpdate extends AsyncTask<Void, Void, String> {

		private Context ctx;
		private JSONArray favAray;
		public ThreadFavouritesInfoUpdate(Context context, JSONArray favArray) {
			ctx = context;
			this.favAray = favArray;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Reuses the handler doUpdate created and builds a new one only if it is still null.
			if(dbHandler == null){
				dbHandler = new DatabaseHandler(ctx);
			}
			dbHandler.updatesFavouritesItems(favAray);
			return null;
		}
		
		@SuppressLint("InlinedApi")
		public void executeTask() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			else
				this.execute((Void[]) null);
		}
	}
}
