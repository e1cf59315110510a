/*
 * Writes, on the IntentService worker thread, whatever map AudioCacheService holds under the
 * requested file name, so that map must have been registered there, for example by
 * AudioCacheLoader, before the request arrives. Each request ends in one broadcast, and the
 * foreground notification stays up from creation until the service is destroyed.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService registered under a file name to that file,
 * and broadcasts SAVED or ERROR with the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going to the foreground in onCreate gives the service its notification before the first
		// request is handled.
		startForeground(R.id.audio_cache_save_notification, notification(this));
	}

	/** The notification of a cache file service in the foreground, on the audio cache's channel. */
	static Notification notification(Context context) {
		// Uses the "audio_cache" channel, which this class does not create.
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
	}

	@Override
	public void onDestroy() {
		// true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// With no map registered under the name nothing is written and ERROR is sent.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader and the updater, only the file name is passed back, not the request's
		// other extras.
		broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
