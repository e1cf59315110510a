package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Where a file's tags go.
 */
public interface MetadataCallback {
	/** The tags, or null when none were read; on the main thread. */
	void onMetadataLoaded(TrackInfo trackInfo);
}
