package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.widget.Toast;

final class Audio467801_UnableToGetTrackInfoRunnable
    implements Runnable
{

    Audio467801_UnableToGetTrackInfoRunnable(Audio467801 audio467801)
    {
    	outer = audio467801;
        
    }

    @Override
    public final void run()
    {
		outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio467801 outer;
}
