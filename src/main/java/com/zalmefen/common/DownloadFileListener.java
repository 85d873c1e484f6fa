package com.zalmefen.common;

import android.net.Uri;

/** Progress and result of a DownloadFile. */
public interface DownloadFileListener {

	/** Percent downloaded, 0 to 100. */
	void onProgressUpdate(int progress);

	/** The downloaded file. */
	void onDownloadComplete(Uri path);
}
