/*
 * Streams one HTTP resource into a file on AsyncTask's background thread and publishes a new state
 * after each chunk. Any IOException, including a non-200 response, is caught and only recorded in
 * failed, and a final state is always returned. AsyncTask then passes that state on the main
 * thread to exactly one listener call: cancel after a cancel, otherwise error or complete
 * according to the flag.
 */
package com.galvadex.smartscreen.core.net;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] (a URL) to params[1] (a file path, its folder created), reporting progress,
 * then completion, cancel or error to the listener.
 */
public class DownloadTask extends AsyncTask<String, DownloadTask.DownloadTaskState, DownloadTask.DownloadTaskState> {

	private final DownloadTaskListener listener;
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private boolean failed = false;

	public DownloadTask(DownloadTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadTaskState doInBackground(String... params) {
		// Both stay 0 when the connection or the status check fails, so that error state reads (0,
		// 0).
		long current = 0, total = 0;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + params[0]);
			}
			// getContentLength gives -1 when the length is unknown, so total can be -1 while
			// current counts up.
			total = connection.getContentLength();
			File file = new File(params[1]);
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int length;
				// Cancellation is seen between reads; a 20000-byte body read in full 8192-byte
				// chunks publishes (8192, 20000), (16384, 20000), then (20000, 20000).
				while (!isCancelled() && (length = in.read(buf)) > 0) {
					out.write(buf, 0, length);
					current += length;
					// each update gets its own state: the listener reads it later, on the main thread
					publishProgress(new DownloadTaskState(current, total));
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		}
		return new DownloadTaskState(current, total);
	}

	@Override
	protected void onProgressUpdate(DownloadTaskState... states) {
		listener.onProgressUpdate(states[0]);
	}

	@Override
	protected void onPostExecute(DownloadTaskState state) {
		if (failed) {
			listener.onDownloadTaskError(state);
		} else {
			listener.onDownloadTaskComplete(state);
		}
	}

	@Override
	protected void onCancelled(DownloadTaskState state) {
		// AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled task never
		// reports an error, even with failed set.
		listener.onDownloadTaskCancel(state);
	}

	public static class DownloadTaskState {
		private final long current;
		private final long total;

		DownloadTaskState(long current, long total) {
			this.current = current;
			this.total = total;
		}

		public long getCurrent() {
			return current;
		}

		public long getTotal() {
			return total;
		}
	}
}
