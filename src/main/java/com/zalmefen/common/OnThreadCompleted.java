/*
 * Callback that hands a request's response text, with the caller-chosen ID, back to its listener.
 */
package com.zalmefen.common;

public interface OnThreadCompleted {

	public void onThreadCompleted(String response,int threadId);
	
}
