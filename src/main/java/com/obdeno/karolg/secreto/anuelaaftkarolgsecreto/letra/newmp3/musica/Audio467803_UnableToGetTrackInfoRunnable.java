/*
 * Run later against the Audio467803 given at construction, it closes that object's dialog 3 and
 * then shows a long toast saying the track info could not be got.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.widget.Toast;

final class Audio467803_UnableToGetTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio467803 owner;

    Audio467803_UnableToGetTrackInfoRunnable(Audio467803 audio)
    {
        owner = audio;
    }
}
