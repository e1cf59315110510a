/*
 * Posted as a Runnable, it swaps dialog 3 for dialog 2 on the given activity after clearing the
 * lookup task and the pending item and emptying every tag and stream field.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

final class Audio467801_ShowTrackInfoRunnable
    implements Runnable
{

    Audio467801_ShowTrackInfoRunnable(Audio467801 activity, AudioItem audioitem)
    {
    	outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same outcome as Audio467801_TrackInfoLoadedCallback with no track info: only the item's title and
        // description are shown.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
	    outer.trackAlbum = "";
	    outer.trackYear = "";
	    outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The offset restarts at 0, so the newly shown item opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio467801 outer;
    final AudioItem item;
}
