/*
 * Wraps Volley requests to a URL: each method builds a request object, wires its success and error
 * callbacks and adds it to the app-wide queue from EntertainerAppClass. Three methods report
 * through a VolleyRequestListener, calling requestStarted first and then requestCompleted or
 * requestEndedWithError when Volley answers; the last takes raw Volley listeners instead. The Gson
 * variants carry a model class and set a 60-second timeout, and every call returns at once with
 * results arriving later.
 */
package com.zalmefen.models;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalmefen.sabbentertainer.EntertainerAppClass;

import java.util.Map;

public class EntertainerRequestManager {

	public static void volleyPostStringRequest(Context context, String reqeustUrl, final Map<String, String> postParams,final VolleyRequestListener reqeustListener){
		
		// requestStarted runs on the caller's thread before the request is even queued, so a
		// listener can show progress before any callback can arrive.
		reqeustListener.requestStarted();
		StringGsonRequest req = new StringGsonRequest(Request.Method.POST,reqeustUrl,postParams,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// response is a String here, so Java picks the requestCompleted(String) overload
				// at compile time; the Gson methods below reach the Object overload instead.
				reqeustListener.requestCompleted(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				reqeustListener.requestEndedWithError(error);
			}
		}) ;
		EntertainerAppClass.getVolleyRequestQueue().add(req);
	}

	public static void volleyPostGsonRequest(Context context,Class Model, String reqeustUrl, final Map<String, String> postParams,final VolleyRequestListener reqeustListener){
		reqeustListener.requestStarted();
		GsonRequest<Object> myReq = new GsonRequest<Object>(Request.Method.POST,reqeustUrl,Model , postParams,
				new Response.Listener<Object>(){

			@Override
			public void onResponse(Object response) {
				reqeustListener.requestCompleted(response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				reqeustListener.requestEndedWithError(error);
			}
		});

		// Initial timeout of 60 * 1000 = 60000 ms with Volley's default retry count and backoff
		// multiplier, replacing the policy the request had.
		myReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,   DefaultRetryPolicy.DEFAULT_MAX_RETRIES,  DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		EntertainerAppClass.getVolleyRequestQueue().add(myReq);
	}

	public static void volleyGetGsonRequest(Context context,Class Model, String reqeustUrl, final VolleyRequestListener reqeustListener){
		reqeustListener.requestStarted();
		GsonRequest<Object> myReq = new GsonRequest<Object>(Request.Method.GET,reqeustUrl,Model , null,
				new Response.Listener<Object>(){

			@Override
			public void onResponse(Object response) {
				reqeustListener.requestCompleted(response);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				reqeustListener.requestEndedWithError(error);
			}
		});

		myReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,   DefaultRetryPolicy.DEFAULT_MAX_RETRIES,  DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		EntertainerAppClass.getVolleyRequestQueue().add(myReq);
	}
	
	/**
	 * Unlike the other methods, no requestStarted hook fires; the caller's own Volley listeners
	 * receive the result and the error directly.
	 */
	public static void volleyGetGsonNormalRequest(Context context,Class Model, String reqeustUrl, Response.Listener<Object> listner, Response.ErrorListener errorListner){
		GsonNormalRequest<Object> myReq = new GsonNormalRequest<Object>(Request.Method.GET,reqeustUrl,Model , null,
				listner
				, errorListner);

		myReq.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,   DefaultRetryPolicy.DEFAULT_MAX_RETRIES,  DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		EntertainerAppClass.getVolleyRequestQueue().add(myReq);
	}
	
}
