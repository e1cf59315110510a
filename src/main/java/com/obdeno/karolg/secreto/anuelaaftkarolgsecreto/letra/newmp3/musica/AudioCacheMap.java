/*
 * Keeps per-uri cache entries in memory, saves and restores them as one JSON object keyed by uri,
 * and deletes a file from the cache folder once it is no longer kept. Setters create an entry for
 * an unknown uri and notify the status listener, while getters never add one. Entries live in a
 * ConcurrentHashMap, so iterating while another thread adds entries does not throw.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by uri. Downloaded files live in the app's folder on external
 * storage; the map itself is kept as a JSON file in the app's private storage.
 */
public class AudioCacheMap {
	/**
	 * A map with no file callback and, until one is set, no status listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	interface CacheMapCallback {
		void onFileDeleted(String key, String path, boolean result);
	}

	AudioCacheCallback.StatusCallback statusListener;
	CacheMapCallback callback;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(CacheMapCallback callback) {
		this.callback = callback;
	}

	/**
	 * Every setter goes through this, so setting any field for an unknown uri adds an entry for
	 * it.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** The uri is known to the map. */
	boolean isDownloaded(String key) {
		// A null key gives false; an entry counts even with no file name or with downloaded false.
		return key != null && items.containsKey(key);
	}

	/** The uri has a file path in the cache. */
	boolean isCached(String key) {
		CacheItem item = key == null ? null : items.get(key);
		// An entry whose fileName is null or empty counts as not cached.
		return item != null && item.fileName != null && item.fileName.length() > 0;
	}

	CacheItem.CacheStatus getStatus(String key) {
		// getItem hands back a fresh empty item for an unknown or null uri, so the status is then
		// NONE.
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.CacheStatus status) {
		if (key == null) {
			return;
		}
		entry(key).status = status;
		// The listener is read once into a local, so it cannot change between the null check and
		// the call.
		AudioCacheCallback.StatusCallback listener = statusListener;
		if (listener != null) {
			listener.setStatus(key, status);
		}
	}

	/** Marks the uri's file as kept; a file no longer kept is deleted from the cache folder. */
	void setKeep(final String key, boolean keep) {
		if (key == null) {
			return;
		}
		CacheItem item = entry(key);
		item.downloaded = keep;
		final String path = getFilePath(key);
		// Keeping is recorded even when no file exists yet; releasing deletes only a file that is
		// cached under this uri and present on disk.
		if (!keep && isCached(key) && new File(path).exists()) {
			// The delete runs through FileDeleteTask, and its result goes, with the key and path,
			// to whatever callback the map holds when the task reports.
			new FileDeleteTask(new FileDeleteTask.DeleteListener() {
				@Override
				public void onDeleteResult(boolean result) {
					CacheMapCallback listener = callback;
					if (listener != null) {
						listener.onFileDeleted(key, path, result);
					}
				}
			}).execute(path);
		}
	}

	void setProgress(String key, int progress) {
		if (key != null) {
			entry(key).progress = progress;
		}
	}

	/** The path of the uri's file, or of a file name in the cache folder. */
	String getFilePath(String key) {
		CacheItem item = key == null ? null : items.get(key);
		String name = item != null ? item.fileName : key;
		// With an entry, its fileName is joined to the cache folder, and a null or empty name
		// gives ""; with no entry the key itself is taken as a file name, so an unknown key
		// "a.mp3" gives the cache folder plus "/a.mp3".
		return (name == null || name.length() == 0) ? "" : new File(getCacheDir(), name).getPath();
	}

	String getCacheDir() {
		// The folder is Android/data/<this class's package>/cache/audio under the external storage
		// root, built fresh on each call.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/** A path in the cache folder for the uri, keeping its file extension. */
	String makePath(String key) {
		String last = key.substring(key.lastIndexOf('/') + 1);
		int query = last.indexOf('?');
		if (query >= 0) {
			last = last.substring(0, query);
		}
		int dot = last.lastIndexOf('.');
		// An extension counts only if its dot is within the last five characters, so ".flac" is
		// kept but "archive.backup" gets none.
		String extension = (dot >= 0 && last.length() - dot <= 5) ? last.substring(dot) : "";
		// The name is the uri's hashCode as eight zero-padded hex digits, so a hash of 255 gives
		// "000000ff.mp3" and a hash of -1 gives "ffffffff.mp3"; two uris with the same hash get
		// the same path.
		return new File(getCacheDir(), String.format("%08x%s", key.hashCode(), extension)).getPath();
	}

	void setPath(String key, String path) {
		if (key != null) {
			// Only the last path segment is stored, so the file must lie in the cache folder for
			// getFilePath to find it again.
			entry(key).fileName = new File(path).getName();
		}
	}

	CacheItem getItem(String key) {
		CacheItem item = key == null ? null : items.get(key);
		// The empty item is new and not stored, so changing it does not change the map.
		return item != null ? item : CacheItem.empty();
	}

	/** Adds the other map's entries for uris this one does not know. */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// Entries already here win, and the other map's CacheItem objects are shared rather
			// than copied, so a later change through either map shows in both.
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Reads a map file from the app's private storage; FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		// The whole file is read into memory first, since JSONObject parses the complete text.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
		}
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				// A missing fileName stays null rather than becoming an empty string, matching
				// write, which leaves the key out when it is null.
				item.fileName = entry.optString("fileName", null);
				item.downloaded = entry.optBoolean("downloaded");
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// turned into an IOException below, as is malformed JSON; a FileNotFoundException
				// from openFileInput passes through unwrapped.
				item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
				item.progress = entry.optInt("progress");
				map.items.put(key, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not an audio cache file", e);
		}
	}

	void write(Context context, String fileName) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// JSONObject.put with a null value removes the key, so an entry with no file name
				// is written without fileName; the status is stored by name for valueOf in read.
				json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
						.put("downloaded", item.downloaded).put("status", item.status.name())
						.put("progress", item.progress));
			}
			// MODE_PRIVATE replaces any earlier contents of the file rather than appending to
			// them.
			try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException("Audio cache could not be written", e);
		}
	}
}
