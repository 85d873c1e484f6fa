// Stand-in for the Facebook SDK 3 Response: the outcome of a Graph request, always an error here.
package com.facebook;

public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
