/*
 * Runs one request in the background and returns its text to an OnThreadCompleted listener with
 * the caller's thread ID. A non-null value list sends a gzip PUT through CustomHttpClient, and a
 * null list sends a plain GET rather than the gzip GET used by PostGetRequestAsyncThread. An
 * exception gives a null result. This class has no executeTask helper, so callers start it with
 * execute or executeOnExecutor.
 */
package com.zalmefen.common;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class PutRequestAsyncThread extends AsyncTask<Void,Void,String>{

	private OnThreadCompleted activityListener;
	private ArrayList<NameValuePair> valuesToPost;
	private String url;
	private int threadId;
	
	public PutRequestAsyncThread(OnThreadCompleted listener,ArrayList<NameValuePair> valuesToPost,String url,int threadId )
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
				jsonResultString = CustomHttpClient.executePutGzip(url, valuesToPost);
			else 
				jsonResultString = CustomHttpClient.executeGet(url);
		}
		catch(Exception ex)
		{ }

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
	

}
