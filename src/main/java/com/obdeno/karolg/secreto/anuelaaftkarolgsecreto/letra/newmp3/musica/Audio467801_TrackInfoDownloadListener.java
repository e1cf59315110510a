package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

final class Audio467801_TrackInfoDownloadListener
    implements DownloadHost.DownloadListener
{

    Audio467801_TrackInfoDownloadListener(Audio467801 audio467801, AudioItem audioitem)
    {
        outer = audio467801;
        item = audioitem;
    }


	@Override
	public final void onError(String filename, int code) {
		// Only codes -3 and -1 record the file name on outer; every other status code is ignored.
		switch(code)
        {
        case -3:
        case -1:
        	outer.lastBadHtml = filename;
        	break;
        }
		
	}

	@Override
	public final void onResult(ShoutcastStats trackinfo2) {
		outer.showTrackInfo(item, trackinfo2);
		
	}

    final Audio467801 outer;
    final AudioItem item;
}
