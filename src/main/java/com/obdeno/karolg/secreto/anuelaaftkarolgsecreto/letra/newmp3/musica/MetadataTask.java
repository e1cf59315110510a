/*
 * Base for the tag and stats lookups that run as AsyncTasks. Its shared readTags reads title,
 * artist, album and year through MediaMetadataRetriever, from either an asset's byte range or a
 * file path. It always releases the retriever and turns unreadable input into null.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's information off the main thread. The result arrives on the main thread,
 * unless cancel(true) came first.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/** The tags of an asset (when one is given) or of the file at the path; null when it has none. */
	static TrackInfo readTags(AssetFileDescriptor asset, String path) {
		// Released in the finally block whichever way the method ends.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (asset != null) {
				// An AssetFileDescriptor describes a byte range within a larger file, so the
				// offset and length limit the read to the asset.
				retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			} else {
				retriever.setDataSource(path);
			}
			// extractMetadata gives null for each key the file lacks.
			TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			// A file with none of the four tags counts as having no tags, so callers get null
			// instead of an empty TrackInfo.
			return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
		} catch (RuntimeException e) {
			// A file the retriever cannot read has no tags to show.
			return null;
		} finally {
			try {
				// release is declared to throw IOException, which is swallowed here so it cannot
				// hide the method's result.
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}
}
