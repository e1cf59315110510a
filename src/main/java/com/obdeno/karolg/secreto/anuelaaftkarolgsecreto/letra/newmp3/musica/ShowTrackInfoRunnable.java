package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * This shows the track info dialog without downloaded metadata. Every metadata field is blanked
 * and only the item's description is kept.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio467798 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio467798 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public void run() {
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		owner.clearMetadataTask();
		owner.clearPendingTrackItem();
		
		// The dialog's title is the item's title.
		owner.trackInfoTitle = item.title;
		
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The info dialog opens at the top.
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		
		owner.showDialog(2);
	}
}
