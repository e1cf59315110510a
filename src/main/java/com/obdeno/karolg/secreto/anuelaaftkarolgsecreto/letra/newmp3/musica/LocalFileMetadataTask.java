/*
 * Reads a local file's tags on a background thread with MetadataTask.readTags and passes them, or
 * null, to the callback on the main thread.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Reads the tags of the file at a path.
 */
public class LocalFileMetadataTask extends MetadataTask<String, TrackInfo> {
	private final MetadataCallback callback;

	public LocalFileMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths) {
		// Only the first path is used. The null asset makes readTags read from the path.
		return readTags(null, paths[0]);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// The callback must be non-null and may receive null.
		callback.onMetadataLoaded(info);
	}
}
