/*
 * Declares the listener that AudioCacheMap.setStatus calls with a uri and its new status, after
 * the status has been stored.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * What an audio cache tells its listeners.
 */
public interface AudioCacheCallback {
	interface StatusCallback {
		void setStatus(String key, CacheItem.CacheStatus status);
	}
}
