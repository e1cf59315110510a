/*
 * Runs when metadata loading for one AudioItem finishes: it closes dialog 3, drops owner's
 * metadata task, copies the item's title and description plus any TrackInfo artist, album and year
 * into owner's track-info fields, resets the scroll, marks track info as showing, clears the
 * pending item and opens dialog 2.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Fills owner's track-info fields for one item, then shows dialog 2 once dialog 3 is removed.
 */
final class Audio467803_TrackInfoLoadedCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearMetadataTask();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // Without metadata the fields get empty strings, not null, so the prepared dialog has
            // text in every field.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This field is set to empty on both branches, whatever trackinfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set.
        owner.clearPendingTrackItem();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio467803 owner;

    Audio467803_TrackInfoLoadedCallback(Audio467803 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
