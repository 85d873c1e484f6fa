package com.zalmefen.messages;

/**
 * Thread to save the message to data base
 */
public class SyncInAppMessagesToDBThread implements Runnable {
	private String result;
	private int threadId;

	public SyncInAppMessagesToDBThread(String result, int threadId) {
		this.result = result;
		this.threadId = threadId;
	}

	@Override
	public void run() {
		InAppMessageHandler.insertMesagesToDB(result, threadId);
	}
}
