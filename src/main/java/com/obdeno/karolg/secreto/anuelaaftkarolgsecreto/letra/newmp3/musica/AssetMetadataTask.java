/*
 * A metadata task for packaged assets: it takes one open asset descriptor, passes it to readTags,
 * closes it whatever the outcome, and hands the result to the MetadataCallback given at
 * construction.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as its open descriptor, which the task closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final MetadataCallback callback;

	public AssetMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		try {
			// Only the first descriptor is used, so callers pass exactly one. The null second
			// argument goes to readTags unchanged.
			return readTags(assets[0], null);
		} finally {
			try {
				// Closing in finally releases the descriptor even when readTags throws.
				assets[0].close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onMetadataLoaded(info);
	}
}
