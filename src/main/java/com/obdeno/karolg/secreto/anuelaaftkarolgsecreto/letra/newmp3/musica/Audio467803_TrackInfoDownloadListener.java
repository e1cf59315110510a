/*
 * Routes the outcome of one download back to owner: a ShoutcastStats result goes to
 * owner.showTrackInfo with the stored item, and onError may record the failing url.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Listener for one AudioItem that passes results and errors on to owner.
 */
final class Audio467803_TrackInfoDownloadListener
    implements DownloadHost.DownloadListener
{

    @Override
    public final void onResult(ShoutcastStats stats)
    {
        // The stored item is passed along so owner can pair these stats with the track they belong
        // to.
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only parse and fetch errors keep the url in owner.lastBadHtml. Other codes are
        // ignored.
        switch (errorCode)
        {
        default:
            break;

        case OnlineMetadataTask.ERROR_PARSE: 
        case OnlineMetadataTask.ERROR_FETCH: 
            owner.lastBadHtml = url;
            break;
        }
    }

    final AudioItem item;
    final Audio467803 owner;

    Audio467803_TrackInfoDownloadListener(Audio467803 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
