/*
 * Receives an online lookup's outcome for one item. Stats go to the activity's showTrackInfo
 * together with that item, while a parse or fetch failure records the url in lastBadHtml.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

final class Audio467801_TrackInfoDownloadListener
    implements DownloadHost.DownloadListener
{

    Audio467801_TrackInfoDownloadListener(Audio467801 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }


	@Override
	public final void onError(String url, int code) {
		// Only parse and fetch errors record the url on outer; every other status code is ignored.
		switch(code)
        {
        // Example: code ERROR_FETCH for url X stores X.
        case OnlineMetadataTask.ERROR_PARSE:
        case OnlineMetadataTask.ERROR_FETCH:
        	outer.lastBadHtml = url;
        	break;
        }
		
	}

	@Override
	public final void onResult(ShoutcastStats stats) {
		outer.showTrackInfo(item, stats);
		
	}

    final Audio467801 outer;
    final AudioItem item;
}
