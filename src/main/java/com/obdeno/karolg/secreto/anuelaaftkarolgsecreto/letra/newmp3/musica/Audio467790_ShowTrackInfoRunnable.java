/*
 * Runnable bound to one activity and one item. It ends a lookup that yields no tags: it closes
 * dialog 3, drops the task and pending item, fills the info fields from the item alone and opens
 * dialog 2.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio467790_ShowTrackInfoRunnable implements Runnable {
  final Audio467790 activity;

  final AudioItem item;

  Audio467790_ShowTrackInfoRunnable(Audio467790 activity,AudioItem item) {
    this.activity=activity;
    this.item=item;
  }

  @Override
  public final void run() {
    // removeDialog rather than dismiss, so the next lookup builds dialog 3 afresh.
    activity.removeDialog(3);
    activity.metadataTask = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle	= this.item.title;
    // Blanked so values from a previous track are not shown.
    activity.trackInfoArtist	= "";
    activity.trackInfoAlbum	= "";
    activity.trackInfoYear		= "";
    activity.trackInfoShoutcast	= "";
    activity.trackInfoDescription	= this.item.description;
    // Reset before showDialog so the description starts at the top.
    activity.trackInfoScrollY = 0;
	activity.trackInfoShowing	= true;
    activity.showDialog(2);
  }
}
