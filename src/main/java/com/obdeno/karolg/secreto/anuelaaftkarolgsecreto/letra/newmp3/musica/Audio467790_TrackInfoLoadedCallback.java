/*
 * Callback for a tag read on one item. It takes whatever TrackInfo arrived, or none, and copies
 * artist, album and year into the activity's info fields. It then blanks the stream stats, closes
 * progress dialog 3 and opens dialog 2.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Fills the track info fields from loaded metadata and opens dialog 2.
 */
final class Audio467790_TrackInfoLoadedCallback implements MetadataCallback {
  final Audio467790 activity;
  final AudioItem item;

  Audio467790_TrackInfoLoadedCallback(Audio467790 activity,AudioItem item) {
    this.activity=activity;
    this.item=item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo) {
    // Dialog 3 is closed before dialog 2 is shown.
    activity.removeDialog(3);
    // The task is dropped first, so the activity no longer sees a lookup in progress when the
    // dialog opens.
    activity.metadataTask = null;
    activity.trackInfoTitle	= this.item.title;
    
    if (trackInfo != null) {
    	activity.trackInfoArtist	= trackInfo.artist;
    	activity.trackInfoAlbum	= trackInfo.album;
    	activity.trackInfoYear		= trackInfo.year;
    }
    else {
    	// With no metadata these are blanked, so values from a previous track do not remain.
    	activity.trackInfoArtist	= "";
    	activity.trackInfoAlbum	= "";
    	activity.trackInfoYear		= "";
    }
    // Tag results carry no stream stats, so that section is always blank on this path.
    activity.trackInfoShoutcast	= "";
    activity.trackInfoDescription	= this.item.description;

    // A new item starts the info dialog at the top.
    activity.trackInfoScrollY = 0;
    activity.trackInfoShowing	= true;
    // The item is no longer pending, so the lookup is not treated as still running afterwards.
    activity.pendingTrackItem = null;
    activity.showDialog(2);
  }
}
