/*
 * Posted with only the activity: it closes dialog 3 and shows a long toast saying the track info
 * could not be obtained.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.widget.Toast;

final class Audio467801_UnableToGetTrackInfoRunnable
    implements Runnable
{

    Audio467801_UnableToGetTrackInfoRunnable(Audio467801 activity)
    {
    	outer = activity;
        
    }

    @Override
    public final void run()
    {
		outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio467801 outer;
}
