package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

final class TrackInfoLoadedCallback implements MetadataCallback {
	
	final Audio467798 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio467798 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	/**
	 * A null trackInfo blanks the artist, album and year, so values from a previous track are not
	 * shown.
	 */
	@Override
	public void onMetadataLoaded(final TrackInfo trackInfo) {
		
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		owner.clearMetadataTask();
		
		// The dialog's title is the item's title.
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		// The fields are filled first, and the dialog is shown last.
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.clearPendingTrackItem();
		owner.showDialog(2);
	}
}
