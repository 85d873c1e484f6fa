/*
 * Runs one HTTP request off the main thread and hands the response to an OnThreadCompleted
 * listener together with the caller's thread ID, so one listener can tell several requests apart.
 * A non-null value list makes it a POST and a null list a GET, both through CustomHttpClient's
 * gzip methods.
 */
package com.zalmefen.common;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PostGetRequestAsyncThread extends AsyncTask<Void,Void,String>{

	private OnThreadCompleted activityListener;
	private ArrayList<NameValuePair> valuesToPost;
	private String url;
	private int threadId;
	
	public PostGetRequestAsyncThread(OnThreadCompleted listener,ArrayList<NameValuePair> valuesToPost,String url,int threadId )
	{
		activityListener = listener;
		this.valuesToPost = valuesToPost;
		this.url = url;
		this.threadId = threadId;
	}

	@Override
	protected String doInBackground(Void... params) {
		String jsonResultString=null;
		try
		{
			if(valuesToPost!=null)
				jsonResultString = CustomHttpClient.executePostWithGzipResponce(url, valuesToPost);
			else 
				jsonResultString = CustomHttpClient.executeGetGzipResponce(url);
		}
		catch(Exception ex)
		{}

		// An exception leaves the result null, and the listener receives it as is.
		return jsonResultString;
	}

	@Override
	protected void onPostExecute(String result) {
		try
		{
			if(activityListener!=null)
			{
				if(isCancelled())
				{
					activityListener.onThreadCompleted(null,threadId);
				}
				else
				{
					activityListener.onThreadCompleted(result,threadId);
				}
			}
		}
		catch(Exception ex)
		{}
		super.onPostExecute(result);
	}
	
	@SuppressLint("InlinedApi")
	public void executeTask()
	{
		// From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
		// thread pool executor is chosen to let several requests run at once.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB)
		{
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		}
		else
		{
			execute((Void[])null);
		}	

	}

}
