/*
 * Finishes a metadata lookup for one item. It closes dialog 3, fills the activity's track fields
 * from the item and any TrackInfo, clears the task and the pending item, and opens dialog 2 at the
 * top.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

final class Audio467801_TrackInfoLoadedCallback
    implements MetadataCallback
{

    Audio467801_TrackInfoLoadedCallback(Audio467801 activity, AudioItem audioitem)
    {
    	outer = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo)
    {
 			// Dialog 3 is removed before dialog 2 is shown, whether or not track info arrived.
 			outer.removeDialog(3);

 	        outer.metadataTask = null;
 	        outer.trackTitle = item.title;
 	        // A null result still completes: the tag fields become empty strings instead of
 	        // keeping earlier values.
 	        if(trackInfo!=null)
 	        {
 	        	// Tags are copied as given, so a null tag stays null.
 	        	outer.trackArtist = trackInfo.artist;
 	        	outer.trackAlbum = trackInfo.album;
 	        	outer.trackYear = trackInfo.year;
 	        } 
 	        else
 	        {
 	        	outer.trackArtist = "";
 	        	outer.trackAlbum = "";
 	        	outer.trackYear = "";
 	        }
 	        
 	        // A TrackInfo carries no stream statistics, so this field is emptied on every result.
 	        outer.trackShoutcast = "";
 	        outer.trackDescription = item.description;
 	        outer.trackInfoScrollY = 0;
 	        outer.showingTrackInfo = true;
 	        outer.trackInfoItem = null;
 	        outer.showDialog(2);
    }

    final Audio467801 outer;
    final AudioItem item;
}
