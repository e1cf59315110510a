package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the playlist that a screen hands it, in the background.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The running instance, which the playlist managers' hooks reach. */
	private static AudioService instance;

	private Playlist playlist;

	/** A playlist manager loaded a playlist: it replaces the one playing when their ids match. */
	static void onPlaylistLoaded(Playlist loaded) {
		replacePlaylist(loaded);
	}

	/** A playlist manager expanded a playlist: it replaces the one playing when their ids match. */
	static void onPlaylistExpanded(Playlist expanded) {
		replacePlaylist(expanded);
	}

	private static void replacePlaylist(final Playlist replacement) {
		if (replacement == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && replacement.isSameAs(service.playlist)) {
					service.setPlaylist(replacement);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}
}
