/*
 * Callback that receives a finished task's result string with a Context and thread id.
 */
package com.zalmefen.messages;

import android.content.Context;

public interface OnThreadCompletedContext {
	public void onThreadCompleted(Context context, String result, int threadId);
}
