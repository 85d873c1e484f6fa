/*
 * Hands Volley a ready map of form fields. Volley calls getParams when it builds a POST or PUT
 * body and URL-encodes each entry. The map is stored as given.
 */
package com.zalmefen.models;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Volley string request that sends the given params as its form body.
 */
public class StringGsonRequest extends StringRequest {

	private final Map<String, String> params;

	public StringGsonRequest(int method, String url, Map<String, String> params,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// When the map is null, Volley sends no body.
		return params;
	}
}
