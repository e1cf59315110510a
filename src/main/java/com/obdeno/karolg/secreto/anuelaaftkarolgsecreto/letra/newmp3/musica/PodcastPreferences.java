/*
 * Gives one fixed answer, the streaming player type, whatever context is passed, so every caller
 * takes the same playback path.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.Context;

/**
 * The app's playback settings.
 */
public class PodcastPreferences {
	/** The screens stream their tracks through AudioService, the one player the app has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
