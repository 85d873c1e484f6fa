/*
 * Holds a trigger id and context so that running it later passes both to
 * InAppMessageHandler.handleTrigerCheck.
 */
package com.zalmefen.messages;

import android.content.Context;

/**
 * Task for trigerring in app messages checking
 */
public class TrigerCheckTask implements Runnable {

	int trigerId;
	private Context context;

	public TrigerCheckTask(int trigerID, Context ctx) {
		this.trigerId = trigerID;
		this.context = ctx;
	}

	@Override
	public void run() {
		// The check runs on whichever thread executes this Runnable.
		InAppMessageHandler.handleTrigerCheck(context, trigerId);
	}

}
