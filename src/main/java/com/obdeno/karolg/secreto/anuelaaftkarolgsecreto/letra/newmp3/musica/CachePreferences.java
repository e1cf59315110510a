/*
 * Two static checks of the external storage state, read fresh on each call and keeping nothing
 * between calls.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.os.Environment;

/**
 * When the audio cache, which lives on external storage, can be read and written.
 */
public class CachePreferences {
	/** Cached files can be read: external storage is mounted. */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount allows reading but not downloading, since isDownloadAllowed accepts
		// MEDIA_MOUNTED alone.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** Files can be downloaded into the cache or deleted from it: external storage is writable. */
	public static boolean isDownloadAllowed() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
