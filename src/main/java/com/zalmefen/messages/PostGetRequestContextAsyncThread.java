/*
 * Runs one HTTP request in the background and hands its body, the request id and a stored Context
 * to a listener, so the callback can work with the screen that started it.
 */
package com.zalmefen.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zalmefen.common.CustomHttpClient;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PostGetRequestContextAsyncThread extends
		AsyncTask<Void, Void, String> {
	private OnThreadCompletedContext activityListener;
	private ArrayList<NameValuePair> valuesToPost;
	private String url;
	private int threadId;
	/**
	 * Held until the request completes and passed back to the listener.
	 */
	private Context context;

	public PostGetRequestContextAsyncThread(Context contextm, OnThreadCompletedContext listener,
			ArrayList<NameValuePair> nameValuesToPost, String url, int threadId) {
		activityListener = listener;
		valuesToPost = nameValuesToPost;
		this.url = url;
		this.threadId = threadId;
		this.context = contextm;
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		try {
			// Posts when values are given and otherwise sends a GET. Any exception yields null for
			// the listener.
			result = valuesToPost != null ? CustomHttpClient
					.executePostWithGzipResponce(url, valuesToPost)
					: CustomHttpClient.executeGetGzipResponce(url);
		} catch (Exception ex) {

		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (activityListener != null) {
				if (isCancelled()) {
					activityListener.onThreadCompleted(context, null, threadId);
				} else {
					activityListener.onThreadCompleted(context, result, threadId);
				}
			}

		} catch (Exception ex) {

		}
		super.onPostExecute(result);
	}

	@SuppressLint("InlinedApi")
	public void executeTask() {
		// From Honeycomb on, the pool executor lets several requests run at once instead of
		// queuing on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			this.execute((Void[]) null);
		}
	}
}
