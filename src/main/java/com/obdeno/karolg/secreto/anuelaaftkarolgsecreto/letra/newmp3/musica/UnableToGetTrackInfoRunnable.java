package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	
	final Audio467798 owner;
	
	UnableToGetTrackInfoRunnable(Audio467798 audio) {
		owner =  audio;
	}
	
	@Override
	public void run() {
		// Close the progress dialog and tell the user the track info
		// could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
