package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

final class Audio467801$17
    implements MetadataCallback
{

    Audio467801$17(Audio467801 audio467801, AudioItem audioitem)
    {
    	outer = audio467801;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo s)
    {
 			// Dialog 3 is removed before dialog 2 is shown, whether or not track info arrived.
 			outer.removeDialog(3);

 	        Audio467801.access$5300(outer);
 	        outer.currentTitle = item.title;
 	        // A null result still completes: the tag fields become empty strings instead of
 	        // keeping earlier values.
 	        if(s!=null)
 	        {
 	        	outer.tagTitle = s.title;
 	        	outer.tagArtist = s.artist;
 	        	outer.tagAlbum = s.album;
 	        } 
 	        else
 	        {
 	        	outer.tagTitle = "";
 	        	outer.tagArtist = "";
 	        	outer.tagAlbum = "";
 	        }
 	        
 	        outer.tagComment = "";
 	        outer.currentLocation = item.location;
 	        Audio467801.access$5100(outer);
 	        outer.trackInfoLoaded = true;
 	        Audio467801.access$5500(outer);
 	        outer.showDialog(2);
    }

    final Audio467801 outer;
    final AudioItem item;
}
