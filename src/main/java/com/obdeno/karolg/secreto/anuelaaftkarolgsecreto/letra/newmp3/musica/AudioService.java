/*
 * Screens reach this service by binding, which gives them its getters and setters, and by start
 * intents carrying transport actions; every state change goes out as a local broadcast. Each track
 * gets a fresh MediaPlayer prepared asynchronously, with its data from the audio cache, the app's
 * assets or the uri itself, and completion moves on through the Playlist. A static instance lets
 * playlist managers hand over loaded or expanded playlists, which are applied on the main thread.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands it, in the background, with MediaPlayer. The screens
 * bind to it, send it transport intents and follow it through its local broadcasts; while it
 * plays it is a foreground service whose notification opens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The value kept in state, mirrored onto the playlist and broadcast by name on each change.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String CHANNEL = "audio_player";

	/** The running instance, which the playlist managers' hooks reach. */
	private static AudioService instance;

	/**
	 * Taken from each bind or start intent's PLAYER_TYPE extra, keeping the old value when the
	 * extra is absent, and sent with every state broadcast.
	 */
	int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release, and it guards every call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Set through setUseCache; while false every track plays from its asset or uri.
	 */
	private boolean useCache;
	private AudioCacheService cacheService;
	/** A play request for a playlist this service does not hold yet: its id and track. */
	private String pendingPlaylistId;
	/**
	 * The index asked for, which may be -1 for no particular track.
	 */
	private int pendingTrack;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder wrapping the AudioCacheService.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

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
		// Posted to the main looper so the swap runs on the main thread, where start commands are
		// handled, whichever thread the manager calls from.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service == null) {
					return;
				}
				// For the playlist already held, the track now playing is looked up in the new
				// list so the current index follows it, and the state is copied over; playback
				// itself is not restarted.
				if (replacement.isSameAs(service.playlist)) {
					int index = replacement.indexOf(service.currentItem);
					if (index >= 0) {
						replacement.setCurrentIndex(index);
					}
					replacement.playbackState = service.state;
					service.setPlaylist(replacement);
				} else if (replacement.id != null && replacement.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(replacement);
					service.play(service.pendingTrack);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Notification channels exist only from API 26; creating the channel again with the same
		// id on a later onCreate does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The player is released before the cache service is unbound and the static instance
		// cleared.
		releasePlayer();
		if (cacheService != null) {
			unbindService(cacheConnection);
			cacheService = null;
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned on each bind.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (action == null) {
			// A null intent or one without an action does nothing, and START_NOT_STICKY keeps the
			// system from recreating the service on its own after it is killed.
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			// With no TRACK_INDEX the index is -1, which play turns into the current track or one
			// the playlist picks.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// A request for a playlist id other than the one held is parked until that list
			// arrives through onPlaylistLoaded or onPlaylistExpanded.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Played from elsewhere, such as a finished download: its manager loads the list.
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				// The load intent asks the playlist's owner to load it; if it was cancelled the
				// pending request is dropped so a later load does not start playback, and if it is
				// absent the request waits for any delivery of that id.
				PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
				try {
					if (load != null) {
						load.send();
					}
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// Previous and next move the playlist's position and start that track from its
			// beginning, even while paused.
			if (playlist != null) {
				playlist.previous();
				startCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				startCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/** Plays the track at the index, or resumes it when it is the paused one. */
	private void play(int index) {
		// Does nothing without a playlist or with an empty one.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// An invalid index falls back to the current one when that is valid, else to -1; for
			// example play(9) on a five-track list at index 2 plays track 2.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : -1;
		}
		// Resuming needs the same index and the same track as the paused one, so a playlist
		// swapped in with another item at that index starts afresh.
		if (state == PlaybackState.Paused && player != null && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		if (index < 0) {
			// With no track chosen, the playlist's next step, as for a manual skip, picks the
			// track.
			playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		startCurrent();
	}

	/** Starts the playlist's current track from its beginning; with no current track, stops. */
	private void startCurrent() {
		// The old player is always released first, so at most one MediaPlayer exists and callbacks
		// from a released one fail the mp != player checks.
		releasePlayer();
		AudioItem item = playlist == null ? null : playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		currentItem = item;
		// The title, or the uri when the title is null or empty, becomes the notification title
		// and the track name in the error message.
		nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED")
				.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		// Going foreground before preparing keeps the service running while a track buffers;
		// notification() reads the playlist, which is non-null here because item came from it.
		startForeground(R.id.audio_player_notification, notification());
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Source order: a kept file from the cache, then an asset, then the uri as given,
			// which covers URLs and absolute paths.
			String cached = cachedFile(item);
			if (cached != null) {
				player.setDataSource(cached);
			} else if (item.isAsset()) {
				// An asset is looked up under the playlist's folder when it has one, so folder
				// "lists" and uri "a.mp3" give "lists/a.mp3".
				String path = (playlist.folder != null && playlist.folder.length() > 0)
						? playlist.folder + "/" + item.uri : item.uri;
				// The asset's descriptor is closed once setDataSource has returned; an asset that
				// cannot be opened this way throws, which ends in fail().
				try (AssetFileDescriptor asset = getAssets().openFd(path)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation ends later in onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/** The audio cache's file for the item, when the cache is in use and has it. */
	private String cachedFile(AudioItem item) {
		// A cached file is used only when the cache is turned on, its service is bound, the uri
		// has a file name in the cache and the file is marked kept.
		if (!useCache || cacheService == null || !cacheService.isCached(item.uri)
				|| !cacheService.getItem(item.uri).downloaded) {
			return null;
		}
		String path = cacheService.getFilePath(item.uri);
		// The file must still exist on disk; otherwise the track is played from its asset or uri.
		return new File(path).exists() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback from a player that has since been released and replaced is ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist moves on by its repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player || playlist == null) {
			return;
		}
		// When the playlist has no current item after moving on, startCurrent stops playback.
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		startCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion, which would move to the next track.
		return true;
	}

	private void fail() {
		// The ERROR broadcast names the track by the text startCurrent set.
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, nowPlayingText)));
	}

	private void pause() {
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
			// false keeps the notification while paused but lets the service leave the foreground.
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// true also removes the notification.
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even without a player, so position and duration read -1 after any release.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist's own playbackState is kept equal, so a screen reading the playlist
			// sees the same state.
			playlist.playbackState = newState;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private android.app.Notification notification() {
		Intent open = new Intent().putExtra("fromNotification", true);
		// With an activity class name the notification opens that activity with fromNotification
		// set; otherwise the app's launch intent is used.
		if (playlist.activityClassName != null) {
			open.setClassName(this, playlist.activityClassName);
		} else {
			open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent whose extras are
		// replaced by the latest ones.
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Only stores the list; nothing plays until a PLAY intent or a transport action starts it.
		this.playlist = playlist;
	}

	/** Plays a downloaded track from the audio cache when the cache has it. */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
		if (useCache && cacheService == null) {
			// The cache service is bound only once; turning the cache off keeps the binding and
			// only stops its use.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track playing is a live stream. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** The position in milliseconds, or -1 when no track is prepared. */
	public int getCurrentPosition() {
		// The player is read only when prepared, never before onPrepared or after a release.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The length in milliseconds, or -1 when it is not known. */
	public int getDuration() {
		int duration = prepared ? player.getDuration() : -1;
		// A zero or negative duration becomes -1.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int millis) {
		// Seeking before preparation is ignored, and the broadcast carries the requested position.
		if (prepared) {
			player.seekTo(millis);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	/** The track that the player holds. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist held the defaults are OFF here and SEQUENTIAL below.
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist == null ? Playlist.PlaylistMode.SEQUENTIAL : playlist.playlistMode;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
