/*
 * Repeats a given action on the main thread every 500 ms by having a Runnable repost itself after
 * each run, until its callbacks are removed.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second, from start() until stop().
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			toggle.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable toggle) {
		this.toggle = toggle;
	}

	public void start() {
		// Removing first makes repeated start calls keep a single chain; the first toggle comes
		// after 500 ms, not at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
