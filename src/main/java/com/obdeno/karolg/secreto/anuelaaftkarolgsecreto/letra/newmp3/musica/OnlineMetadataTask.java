/*
 * Fetches a stream server's "/7.html" page on a background thread and parses it with
 * ShoutcastStats.parse. doInBackground records the uri and any error code in fields. onPostExecute
 * reads them on the main thread to call onError first, when there was an error, and then always
 * onResult. Reading stops at about MAX_PAGE_CHARS, and both timeouts are fixed.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the statistics page (7.html) of a live stream's server. On the main thread it calls
 * onError(uri, -1) for a page it cannot fetch or onError(uri, -3) for one that holds no stats, then
 * onResult with the stats or ShoutcastStats.none().
 */
public class OnlineMetadataTask extends MetadataTask<String, ShoutcastStats> {
	/**
	 * Passed to onError when the connection or read fails.
	 */
	static final int ERROR_FETCH = -1;
	/**
	 * Passed to onError when the page was read but parsed to no stats.
	 */
	static final int ERROR_PARSE = -3;
	/** The page is one short line; a server that sends its stream instead is read no further. */
	private static final int MAX_PAGE_CHARS = 8192;
	/** AsyncTasks run one at a time, so a silent server must not hold the others up for long. */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Must be non-null: onPostExecute calls it without a check.
	 */
	private final DownloadHost.DownloadListener listener;
	/**
	 * Kept from doInBackground so that onError can name the uri.
	 */
	private String uri;
	/**
	 * 0 means no error. It is set at most once per run.
	 */
	private int errorCode;

	public OnlineMetadataTask(DownloadHost.DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastStats doInBackground(String... uris) {
		uri = uris[0];
		StringBuilder page = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				char[] buffer = new char[1024];
				// The limit is checked before each read, so the page can overrun it by up to one
				// buffer. For example, 8191 chars plus a full 1024-char read gives 9215.
				for (int n; page.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) > 0; ) {
					page.append(buffer, 0, n);
				}
			}
		} catch (IOException e) {
			errorCode = ERROR_FETCH;
			// A failed fetch still returns none(), so onResult always receives a value.
			return ShoutcastStats.none();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		ShoutcastStats stats = ShoutcastStats.parse(page.toString());
		// This compares by identity, so only the very none() instance counts as a parse failure.
		if (stats == ShoutcastStats.none()) {
			errorCode = ERROR_PARSE;
		}
		return stats;
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats) {
		// onError comes before onResult, as DownloadHost.DownloadListener describes.
		if (errorCode != 0) {
			listener.onError(uri, errorCode);
		}
		listener.onResult(stats);
	}
}
