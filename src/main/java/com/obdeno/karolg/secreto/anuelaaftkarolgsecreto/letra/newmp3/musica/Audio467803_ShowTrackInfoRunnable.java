/*
 * Fills owner's track-info fields from one AudioItem with no fetched metadata: run closes dialog
 * 3, drops the metadata task and pending item, empties artist, album, year and Shoutcast, resets
 * the scroll and opens dialog 2.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

final class Audio467803_ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Fallback that fills only the item's title and description. Unlike Audio467803_TrackInfoLoadedCallback, it
     * clears the pending item before setting the fields.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearMetadataTask();
        owner.clearPendingTrackItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so it is already true when the dialog call runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio467803 owner;

    Audio467803_ShowTrackInfoRunnable(Audio467803 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
