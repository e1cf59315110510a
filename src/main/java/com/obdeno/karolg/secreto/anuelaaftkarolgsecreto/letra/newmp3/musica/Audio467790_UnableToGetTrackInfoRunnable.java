/*
 * Runnable posted when a track info lookup cannot go ahead. It closes progress dialog 3 and
 * reports the failure with a long toast, leaving the rest of the lookup state untouched.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio467790_UnableToGetTrackInfoRunnable implements Runnable {
  final Audio467790 activity;

  Audio467790_UnableToGetTrackInfoRunnable(Audio467790 activity) {
    this.activity=activity;
  }

  @Override
  public final void run() {
	activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
