/*
 * Callback base whose empty hooks for start, success and error let subclasses override only what
 * they need.
 */
package com.zalmefen.models;

import com.android.volley.VolleyError;

public class VolleyRequestListener {

	public void requestStarted(){};
	
	public void requestCompleted(String responce){};
	
	public void requestCompleted(Object responceObj){};
	
	public void requestEndedWithError(final VolleyError error){};
}
