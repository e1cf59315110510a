/*
 * A plain mutable record with public fields and no synchronisation, starting with status NONE,
 * progress zero and no file.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * What the audio cache knows of one uri: its file in the cache folder, whether that file is
 * kept, and the uri's download or playback status.
 */
public class CacheItem {
	public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** The downloaded file is kept in the cache. */
	public boolean downloaded;
	/** The file's name in the cache folder, or null before a download was set up. */
	public String fileName;
	public CacheStatus status = CacheStatus.NONE;
	/**
	 * Stored as given; read and write keep it as an int, and no range is checked here.
	 */
	public int progress;

	/**
	 * Each call returns a new instance, so changing one never affects another.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
