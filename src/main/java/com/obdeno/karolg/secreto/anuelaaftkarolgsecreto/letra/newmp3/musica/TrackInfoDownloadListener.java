package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * This forwards OnlineMetadataTask results for one item to its Audio467798 owner.
 */
final class TrackInfoDownloadListener implements DownloadHost.DownloadListener {
	
	final Audio467798 owner;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio467798 audio, AudioItem audioItem) {
		owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public void onResult(final ShoutcastStats trackInfo) {
		
		// Provide track information from OnlineMetadataTask.
		owner.handleTrackInfoLoaded(this.item, trackInfo);
	}
	
	@Override
	public void onError(String url, final int errorCode) {
		// Remember the URL whose track info could not be fetched.
		switch (errorCode) {
		// Only parse and fetch errors record the URL. All other codes are ignored.
		case OnlineMetadataTask.ERROR_PARSE:
		case OnlineMetadataTask.ERROR_FETCH:
			owner.failedInfoUrl = url;
		}
	}
}
