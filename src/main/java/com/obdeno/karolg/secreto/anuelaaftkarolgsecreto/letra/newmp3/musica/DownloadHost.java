/*
 * Declares the callback through which OnlineMetadataTask hands a stream server's statistics, and
 * any fetch or parse error before them, back to its caller.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Where a live stream's server statistics go.
 */
public interface DownloadHost {
	interface DownloadListener {
		/** The stats, or ShoutcastStats.none() when there are none; on the main thread. */
		void onResult(ShoutcastStats stats);

		/** The uri's page could not be fetched (-1) or read as stats (-3); it comes before onResult. */
		default void onError(String url, int errorCode) {
		}
	}
}
