/*
 * Receives the outcome of an online stats lookup for one item. Parse and fetch errors record the
 * failing url on the activity. Results go to Audio467790.onShoutcastStatsLoaded together with the
 * same item.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * Download callbacks tied to one activity and one item.
 */
final class Audio467790_TrackInfoDownloadListener implements DownloadHost.DownloadListener {
  final Audio467790 activity;

  final AudioItem item;

  Audio467790_TrackInfoDownloadListener(Audio467790 activity,AudioItem item) {
    this.activity=activity;
    this.item=item;
  }

  @Override
  public final void onError(final String url,final int  errorCode) {
    // Only parse and fetch errors keep the uri; every other code is ignored.
    switch (errorCode) {
      case OnlineMetadataTask.ERROR_PARSE:
      case OnlineMetadataTask.ERROR_FETCH:
        break;

      default:
	      return;
    }

    // Only the latest failing url is kept; each qualifying error overwrites the previous one.
    activity.lastBadHtml	= url;
  }

  @Override
  public final void onResult(final ShoutcastStats stats) {
	  Audio467790.onShoutcastStatsLoaded(activity, this.item, stats);
  }
}
