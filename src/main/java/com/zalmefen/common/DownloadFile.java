/*
 * Streams a URL into a .pdf file in the app's cache directory on a background thread and reports
 * percent progress and the outcome to an optional listener on the UI thread. The constructor fixes
 * the target file, doInBackground fetches through CustomHttpClient.toUri so hand-built URLs are
 * escaped as the HTTP helpers escape them, and onPostExecute hands on either the local file or the
 * URL.
 */
package com.zalmefen.common;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Downloads a URL to a file named after the outlet in the cache dir. */
public class DownloadFile extends AsyncTask<Void, Integer, Boolean> {

	private String url;
	private File file;
	private DownloadFileListener listener;

	public DownloadFile(Context context, String url, String outletName, DownloadFileListener listener) {
		this.url = url;
		this.listener = listener;
		// A null or blank outlet name falls back to "download", and every character outside
		// letters, digits, dot, underscore and hyphen becomes "_": "Café Bar/1" gives
		// "Caf__Bar_1.pdf".
		String fileName = (outletName == null || outletName.trim().length() == 0) ? "download" : outletName.trim();
		file = new File(context.getCacheDir(), fileName.replaceAll("[^A-Za-z0-9._-]", "_") + ".pdf");
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) CustomHttpClient.toUri(url).toURL().openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			// Any status other than 200 fails without touching the file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				int read;
				while ((read = in.read(buffer)) != -1) {
					// On cancellation the finally block still closes both streams.
					if (isCancelled())
						return false;
					out.write(buffer, 0, read);
					total += read;
					// getContentLength is -1 when unknown, so then only the final 100 is
					// published; total is a long so total * 100 cannot overflow.
					if (length > 0)
						publishProgress((int) (total * 100 / length));
				}
			} finally {
				out.close();
				in.close();
			}
			publishProgress(100);
			return true;
		} catch (Exception e) {
			// A malformed URL or an I/O error ends as false too.
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (listener != null)
			listener.onProgressUpdate(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		if (listener != null) // a failed download hands on the URL itself: the page shows what the server or network gives
			listener.onDownloadComplete(done != null && done ? Uri.fromFile(file) : Uri.parse(url));
	}
}
