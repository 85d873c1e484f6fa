/*
 * Asks the server for the logged-in user's profile as soon as an instance is constructed, and
 * hands the reply to LoginUserInfo. The constructor builds the request URL from the stored user
 * ID, session token and language, then starts a PutRequestAsyncThread with this object as
 * callback.
 */
package com.zalmefen.sabbentertainer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zalmefen.common.LoginUserInfo;
import com.zalmefen.common.OnThreadCompleted;
import com.zalmefen.common.PutRequestAsyncThread;
import com.zalmefen.common.WebservicesLinks;

public class UserinfoUpdate implements OnThreadCompleted {
	
	/**
	 * Kept so the callback can pass it to LoginUserInfo.
	 */
	private Context context;	

	@SuppressLint("InlinedApi")
	public UserinfoUpdate(Context context) {
		this.context = context;	
		
		try {
			PutRequestAsyncThread datathread = new PutRequestAsyncThread(
					this,
					null,
					WebservicesLinks.getProfileInfo(LoginUserInfo
							.getUserID(context))
							+ "?session_token="
							+ LoginUserInfo.getSessionToken(context)
							+ "&user_id="
							+ LoginUserInfo.getUserID(context)+"&language="+LoginUserInfo.getUserLanguage(context)+"&wlcompany="+"SAAB",
					0);
			// From Honeycomb on, the thread pool executor lets this task run alongside other
			// AsyncTasks instead of waiting in the serial queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				datathread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						null);
			else
				datathread.execute((Void[]) null);


		} catch (Exception e) {
			
		}
	}

	@Override
	public void onThreadCompleted(String output, int threadTypeID) {

			if(output!=null){
				// A null reply is skipped, so no stored profile data changes.
				LoginUserInfo.processCompleteInfo(output,context);
			}			
	}
}
