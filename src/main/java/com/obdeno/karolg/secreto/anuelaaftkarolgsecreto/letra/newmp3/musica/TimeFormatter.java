/*
 * Cuts a millisecond count to whole seconds and splits it into hours, minutes and seconds, e.g.
 * 3725000 gives "1:02:05" and 65000 gives "1:05".
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import java.util.Locale;

/**
 * Formats a playback time for the screens' time labels.
 */
public class TimeFormatter {
	/** "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
