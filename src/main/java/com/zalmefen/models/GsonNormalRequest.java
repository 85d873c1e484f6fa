package com.zalmefen.models;

import com.android.volley.Response;

import java.util.Map;

/**
 * Gson request for third-party APIs (Uber); it parses like GsonRequest.
 */
public class GsonNormalRequest<T> extends GsonRequest<T> {

	public GsonNormalRequest(int method, String url, Class<T> clazz, Map<String, String> params,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, clazz, params, listener, errorListener);
	}
}
