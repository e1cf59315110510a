/*
 * Each SET_DOWNLOADED request is applied to the map AudioCacheService holds under the given file
 * name, or when none is held to the map read from that file, or to a new empty map if the file
 * does not exist yet. The result is then written back to the same file and reported in one
 * broadcast.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache that is not the current one: SET_DOWNLOADED
 * marks KEY as downloaded to PATH in the map file AUDIO_CACHE_FILENAME and broadcasts SAVED or
 * ERROR with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Shares AudioCacheSaver's notification but under its own id.
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// A null intent or any other action is ignored and gets no broadcast.
		if (request == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(request.getAction())) {
			return;
		}
		String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(PREFIX + "extra.KEY");
		String result = "ERROR";
		try {
			// A registered map is changed in place, so the change is also seen by every holder of
			// that map.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// The path is set first so the entry has its file name; setKeep(true) never deletes,
			// and the status goes to the map's listener when it has one.
			map.setPath(key, request.getStringExtra(PREFIX + "extra.PATH"));
			map.setKeep(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// Writing replaces the whole file with the map in memory.
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
