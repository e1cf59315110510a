/*
 * Handles one load request at a time on the IntentService worker thread. The map read from the
 * named file goes to AudioCacheService.putCache only when it was read and parsed. Every non-null
 * request ends in exactly one broadcast whose action ends in the result.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map file, registers the map with AudioCacheService under the file's name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras are copied, file name included, so a receiver can match the
		// result to the request it sent.
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
