/*
 * Runs file downloads one after another on the IntentService worker thread and announces each step
 * in a local broadcast that carries the request's own extras. A cancel is recorded in
 * onStartCommand on the main thread, before it waits in the queue. That thread also disconnects
 * the connection the worker has published, so a blocked read fails at once. The worker checks the
 * recorded cancel times before starting, after the body is read and when anything throws. Bytes go
 * to a ".part" file that is renamed to the target only once the download completes and was not
 * cancelled.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR in local broadcasts that carry the request's extras. A response
 * of a MIME type the request refuses is not kept. CANCEL acts at once on the download under way
 * and on queued requests made before it.
 */
public class FileDownloader extends IntentService {
	/**
	 * Every action, broadcast name and extra key starts with this prefix. Senders and receivers
	 * must build the same strings.
	 */
	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

	/** The time of the last cancel of each uri. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
	/**
	 * Published by the worker so that onStartCommand, on the main thread, can disconnect the
	 * download under way; null when none is running.
	 */
	private volatile HttpURLConnection connection;
	/**
	 * The uri of the published connection. A cancel disconnects only when its uri matches this
	 * one.
	 */
	private volatile String downloadingUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null) {
				// A cancel without a timestamp counts as made now, so it covers every request
				// queued so far.
				cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
				HttpURLConnection open = connection;
				if (open != null && fromUri.equals(downloadingUri)) {
					// Disconnecting makes the worker's connect or read throw, and the catch block
					// then reports CANCELLED.
					open.disconnect();
				}
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request is cancelled when it was stamped at or before the last cancel of its uri. A
	 * request with no timestamp reads as 0 and so falls under any cancel. For example, with a
	 * cancel at 1500, a request stamped 1000 is cancelled and one stamped 2000 runs.
	 */
	private boolean isCancelled(Intent request, String fromUri) {
		Long cancelled = cancels.get(fromUri);
		return cancelled != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelled;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		String toPath = request.getStringExtra(EXTRA_TO_PATH);
		// Catches requests cancelled while they waited in the queue.
		if (isCancelled(request, fromUri)) {
			reply("CANCELLED", request, null);
			return;
		}
		File target = new File(toPath);
		// Without OVERWRITE, an existing target counts as already downloaded. Because the target
		// only ever appears through the rename below, it is a complete file.
		if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
			reply("DOWNLOADED", request, null);
			return;
		}
		File part = new File(toPath + ".part");
		HttpURLConnection open = null;
		try {
			open = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) {
				open.setRequestProperty("Accept", accept);
			}
			// Published before getResponseCode, which is where the connection is made, so a cancel
			// can break off the connect as well as the read.
			connection = open;
			downloadingUri = fromUri;
			int code = open.getResponseCode();
			if (code >= 400) {
				throw new IOException(getString(R.string.error_download_status, code));
			}
			// Keeps only the bare MIME type in lower case, so "Audio/MPEG; charset=x" becomes
			// "audio/mpeg". A missing header becomes the empty string.
			String type = open.getContentType() == null ? "" : open.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException(getString(R.string.error_unacceptable_mime_type, type));
			}
			// -1 when the server sends no length. Receivers get it unchanged as TOTAL_BYTES.
			long total = open.getContentLengthLong();
			reply("DOWNLOADING", request, null);
			target.getParentFile().mkdirs();
			long done = 0, lastReport = 0;
			try (InputStream in = open.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					// Limits PROGRESS broadcasts to one per 500 ms. lastReport starts at 0, so the
					// first chunk always reports.
					if (System.currentTimeMillis() - lastReport >= 500) {
						lastReport = System.currentTimeMillis();
						Intent progress = new Intent();
						progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
						progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
						reply("PROGRESS", request, progress);
					}
				}
			}
			// A cancel that arrives after the last byte was read still discards the file, because
			// the rename has not happened yet.
			if (isCancelled(request, fromUri)) {
				throw new IOException("cancelled");
			}
			if (!part.renameTo(target)) {
				throw new IOException("Could not write " + target);
			}
			reply("DOWNLOADED", request, null);
		} catch (IOException | RuntimeException e) {
			// A cancel that closes the connection while it connects can surface as either.
			part.delete();
			// Whatever was thrown, a recorded cancel turns the outcome into CANCELLED instead of
			// ERROR.
			if (isCancelled(request, fromUri)) {
				reply("CANCELLED", request, null);
			} else {
				Intent error = new Intent();
				error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
				reply("ERROR", request, error);
			}
		} finally {
			// Cleared before the disconnect, so a later cancel finds nothing to disconnect.
			connection = null;
			downloadingUri = null;
			if (open != null) {
				open.disconnect();
			}
		}
	}

	/** A local broadcast with the request's extras and the given ones. */
	private void reply(String name, Intent request, Intent extras) {
		// The broadcast action is the BROADCAST prefix plus the step name, such as "DOWNLOADED".
		Intent broadcast = new Intent(BROADCAST + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first, so the step's own extras replace any request extra with the
		// same key.
		broadcast.putExtras(request);
		if (extras != null) {
			broadcast.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
