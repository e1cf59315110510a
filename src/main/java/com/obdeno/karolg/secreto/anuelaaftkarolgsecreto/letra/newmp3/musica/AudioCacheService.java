/*
 * Keeps named audio cache maps in a static in-memory registry, with one of them current, and
 * coordinates loading, saving, downloading and deleting by starting helper services and handling
 * their local broadcasts. Requests arrive as start commands or as direct calls from bound clients.
 * Each helper reports back through a receiver registered in onCreate, which updates the current
 * map and sends this service's own local broadcasts to the rest of the app. Downloads are counted
 * in activeCount and tracked by URI in pendingUris, so the foreground notification is removed when
 * the last one ends. savingName and loadingName stop the same save or load from being started
 * twice, and lastChangeTime compared with lastSaveTime decides whether there is unsaved work.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service that loads, saves and downloads the audio cache through helper services
 */
public class AudioCacheService extends Service implements AudioCacheCallback {
	/**
	 * Registry of maps keyed by cache name, shared by every instance because it is static. It
	 * stays null until the first putCache, and getCache returns null until then.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;

	/**
	 * Set in onCreate. Every notify method and receiver sends through it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Used for progress updates of the download notification and, on API 26 and later, to create
	 * its channel.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and then reused, so progress updates and
	 * startForeground change the same notification.
	 */
	@SuppressWarnings("deprecation")
	private NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Number of download calls that entered the foreground and have not yet reached
	 * onDownloadFinished. It is clamped to zero there, so it never goes negative.
	 */
	private int activeCount;
	
	// Current work summary
	private String currentName = "";
	/**
	 * Start time of the most recent save that the saver confirmed. hasChanged compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Raised on every status change of the current map through statusCallback, and after a load or
	 * merge completes.
	 */
	private long lastChangeTime;
	/** When the save now under way started. */
	private long saveStartTime;
	/**
	 * Name of the save in flight, or "" when none is running. Saver replies for any other name are
	 * ignored.
	 */
	private String savingName;
	/**
	 * Name of the load in flight, or "" when none is running. startLoad skips a name equal to this
	 * one.
	 */
	private String loadingName;
	/**
	 * Name to load once the running save ends. Each saver outcome starts it and then clears it,
	 * and a load of the same name clears it as well.
	 */
	private String nextName = "";
	/**
	 * URIs whose downloads are known to be running. A set, so a URI is held once however often it
	 * is added. It is null when empty, which lets isPending return early.
	 */
	private Set<String> pendingUris;

	// Status listener
	private AudioCacheCallback.StatusCallback listener;
	
	// FileDownloader broadcast receiver
	private FileDownloaderReceiver downloaderReceiver;
	
	// AudioCacheSaver broadcast receiver
	private AudioCacheSaverReceiver saverReceiver;

	// AudioCacheLoader broadcast receiver
	private AudioCacheLoaderReceiver loaderReceiver;

	// AudioCacheUpdater broadcast receiver
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Map delete callback
	private AudioCacheMap.CacheMapCallback mapCallback = new AudioCacheMap.CacheMapCallback() {
		// Turns the map's file-deletion result into a DELETED broadcast or an ERROR broadcast
		// carrying a readable message.
		@Override
		public final void onFileDeleted(String key, String path, boolean result) {
			if (result) {
				notifyDeleted(key, path);
			} else {
				notifyError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Current cache map
	AudioCacheMap currentMap = new AudioCacheMap(mapCallback);
	
	// Status callback for listener
	private StatusCallback statusCallback = new AudioCacheCallback.StatusCallback() {
		// Status listener callback
		@Override
		public final void setStatus(String key, CacheStatus status) {
			// Every status change, including transient ones such as DOWNLOADING or QUEUED, counts
			// as unsaved work for hasChanged.
			lastChangeTime = System.currentTimeMillis();
			// The status is first broadcast to all local receivers and is then passed to the
			// listener, if one is set.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILE", key);
			broadcaster.sendBroadcast(broadcastIntent);
			if (listener != null) {
				listener.setStatus(key, status);
			}
		}
	};
	
	/**
	 * Created lazily on first use. Its channel id must match the channel created in onCreate, or
	 * the notification has no channel on API 26 and later.
	 */
	@SuppressWarnings("deprecation")
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			// Progress updates post this notification many times. Alerting once keeps the repeats
			// silent.
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Creates the set on first use. A URI that is already present is not added twice.
	 */
	private void addPending(String fromUri) {
		if (pendingUris == null) {
			pendingUris = new ArraySet<String>();
		}
		pendingUris.add(fromUri);
	}
	/**
	 * Returns the set to null once it is empty, which keeps the null check in isPending as the
	 * test for "no pending downloads".
	 */
	private void removePending(String fromUri) {
		if (pendingUris != null) {
			pendingUris.remove(fromUri);
			if (pendingUris.isEmpty()) {
				pendingUris = null;
			}
		}
	}
	/**
	 * Null-safe for both the set and the argument. A null URI is never pending.
	 */
	final boolean isPending(String fromUri) {
		return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
	}
	/**
	 * Ends one tracked download. Example: with activeCount at 2, the first call leaves 1 and does
	 * nothing more. The second reaches 0, starts a save if anything changed, and leaves the
	 * foreground while removing the notification.
	 */
	private void onDownloadFinished() {
		activeCount--;
		if (activeCount <= 0) {
			activeCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	/**
	 * Sends the same ERROR action as notifyError, but with an empty FILE extra and no
	 * ERROR_MESSAGE. It is used where no key or message is known.
	 */
	final void reportError() {
		// Signal error with a local broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILE","");
		broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * LOADED carries the cache filename that has just become current or been merged.
	 */
	final void notifyLoaded(String filename) {
		// Signal completion with a local broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME",filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * FROM_URI is the cache key and TO_PATH is the local file it was stored to.
	 */
	final void notifyDownloaded(String fromUri, String toPath) {
		// Signal completed download with a local broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",fromUri);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH",toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * Uses the same extras as DOWNLOADED, so one receiver can handle both.
	 */
	final void notifyDeleted(String fromUri, String toPath) {
		// Signal deletion with a local broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",fromUri);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH",toPath);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * Receivers can tell this apart from reportError by the non-empty FILE and ERROR_MESSAGE
	 * extras.
	 */
	final void notifyError(String key, String error) {
		// Signal error with a local broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.ERROR_MESSAGE",error);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILE",key);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	/**
	 * Used for cancelled loads and cancelled saves alike. Only the filename tells them apart.
	 */
	final void notifyCancelled(String filename) {
		// Signal cancellation with a local broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME",filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this instance, which lets clients call
		// the public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the receivers below are registered, because they are registered with
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The low importance and disabled lights,
		// vibration and badge keep the download notification unobtrusive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Create a map if needed
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(mapCallback);
		}
		currentMap.statusListener = statusCallback;
		
		// Create FileDownloader intent filter
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		// Create AudioCacheSaver intent filter
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// Gives savingName a non-null value, so the first startSave compares against an
				// empty name.
				savingName = "";
			}
		}
		// Create AudioCacheLoader intent filter
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				// Gives loadingName a non-null value, so startLoad compares against an empty name.
				loadingName = "";
			}
		}
		// Create AudioCacheUpdater intent filter
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so helper replies that arrive during teardown are not
		// handled by a half-destroyed service.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs while currentMap is still set, because startSave needs it. The saver's reply
		// arrives after the receivers are gone, so this instance never sees it.
		saveIfChanged();
		if (currentMap != null) {
			// The map may stay in the static registry. Clearing its callbacks stops it from
			// calling back into this destroyed service.
			currentMap.statusListener = null;
			currentMap.callback = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START and SET_ITEM do nothing beyond getting the service
		// started.
		String action = intent.getAction();
		if (action.equals("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.START")) {

		} else if (action.equals("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentName. If both are empty, startSave
			// ignores the request.
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
				filename = currentName;
			}
			// Default of ONLY_IF_CHANGED is false, caller can be explicit if they want
			boolean onlyIfChange = intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.ONLY_IF_CHANGED",false);
			// Without ONLY_IF_CHANGED the save always starts. With it set, the save starts only
			// when hasChanged is true, for example a change at 5000 ms after a save started at
			// 4000 ms.
			if (onlyIfChange == false || hasChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
			// An empty filename falls back to the current name
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
				filename = currentName;
			}
			// startLoad skips empty names and a name that is already loading.
			startLoad(filename);
		} else if (action.equals("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI");
			// OVERWRITE and AUTOPLAY default to false when missing. A missing AUTOPLAY_INTENT
			// gives null, which download accepts.
			boolean overwrite = intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DELETE")) {
			String uriString = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI");
			deleteCached(uriString);
		}
		// The system does not recreate the service after killing it, so work in flight is reported
		// only if the service is still alive.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	/**
	 * Handles FileDownloader broadcasts. An event counts when it was tagged with the current cache
	 * name, or when the current map already reports its URI as downloaded. Other events are
	 * ignored, except that a DOWNLOADED event for another cache is always passed on to
	 * AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUDIO_CACHE_FILENAME");
			// False when the AUDIO_CACHE_FILENAME extra is missing.
			final boolean isCurrent = (cacheName != null && cacheName.equals(currentName));
			if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH");
					
					// Marking the URI pending means a later DOWNLOADED, CANCELLED or ERROR event
					// for it will end the download.
					currentMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
					addPending(fromUri);
			
					// Signal download with a local broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH", toPath);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentMap.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH");
						// The file is marked to keep before the status change, so listeners
						// notified by setStatus already see the kept state.
						currentMap.setKeep(fromUri, true);
						currentMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
						
						boolean doEndDownload = false;
						if (intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY", false)) {
							PendingIntent playIntent = intent.getParcelableExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY_INTENT");
							// A null play intent simply skips playback. A cancelled one is
							// ignored, so the download still completes.
							if (playIntent != null) {
								// Immediate playback action
								try	{
									playIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// The download ends if it belongs to the current cache or is pending.
						// isPending must be read before removePending, because it returns false
						// once the URI has been removed.
						doEndDownload |= isCurrent;
						doEndDownload |= isPending(fromUri);
						removePending(fromUri);
						
						// The DOWNLOADED broadcast goes out before onDownloadFinished, which may
						// start a save and leave the foreground.
						notifyDownloaded(fromUri, toPath);
						if (doEndDownload) {
							onDownloadFinished();
						}
					}
					// For a cache other than the current one, AudioCacheUpdater records the
					// download in that cache. When the current map also knows the URI, both this
					// and the block above run.
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH");
						startSetDownloaded(cacheName, fromUri, toPath, intent);
					}
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isDownloaded(fromUri))) {
					// Missing extras default to 0. The longs are cast to int for setProgress.
					// Example: 3,000,000 of 6,000,000 bytes shows a half-full bar, and a total of
					// 0 gives a bar with no maximum.
					long progressBytes = intent.getLongExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TOTAL_BYTES", 0);	
					String toPath = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH");
					String fileName = "";
					if (toPath != null) {
						// Only the last path segment is shown in the notification.
						fileName = getFileName(toPath);
					}
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isDownloaded(fromUri))) {
					// The status is recorded for every matching event, but the download count is
					// lowered only for current or pending ones.
					currentMap.setStatus(fromUri, CacheStatus.CANCELLED);
					if (isCurrent || isPending(fromUri)) {
						removePending(fromUri);
						onDownloadFinished();
					}
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentMap.isDownloaded(fromUri))) {
					currentMap.setStatus(fromUri, CacheStatus.ERROR);
					String message = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.ERROR_MESSAGE");
					// A non-empty message goes out with the key. Otherwise a generic ERROR with an
					// empty FILE is sent.
					if (message != null && message.length() > 0) {
						notifyError(fromUri, message);
					} else {
						reportError();
					}
					if (isCurrent || isPending(fromUri)) {
						removePending(fromUri);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/** 
	 * Start FileDownloader service to download an item
	 * @param fromUri		Uri to download
	 * @param overwrite		Download even if the item is already cached
	 * @param autoplay		Play the downloaded file when done
	 * @param playIntent	Intent to play the item
	 * @return true if the item is cached, pending or the download was started
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
		// If currently pending, assume running
		if (isPending(fromUri)) {
			// A repeat request for a pending URI returns without touching activeCount, so the
			// count is not raised twice for the same download.
			return true;
		}
		
		// Clears any filename left over from an earlier progress update before the notification is
		// shown again.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Every call that gets past the pending check raises the count and enters the foreground.
		// onDownloadFinished lowers it and leaves the foreground once it reaches zero, here when
		// no download is started.
		activeCount++;  // Increase running count
		startForeground(R.id.audio_download_notification, notification);

		// A null map or a null or empty URI skips to the end, which finishes the count again and
		// returns false.
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			// Do not download again if already cached, unless told to do so
			if (!overwrite && currentMap.isCached(fromUri)) {
				// The item is reported as already cached only when its file still exists. A
				// missing file falls through to a fresh download.
				String toPath = currentMap.getFilePath(fromUri);
				File download = new File(toPath);
				if (download.exists()) {
					// Make sure listener gets notified the item is ready
					currentMap.setStatus(fromUri, CacheStatus.READY);
		
					// Signal file already exists with a local broadcast
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",fromUri);
					broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH",toPath);
					broadcaster.sendBroadcast(broadcastIntent);
					
					// No download is started, so the count raised above is lowered again at once.
					onDownloadFinished();
					// Assume running
					return true;
				}
			}
			
			// When downloads are not allowed, the status is left as it was and the call finishes
			// and returns false.
			if (CachePreferences.isDownloadAllowed()) {
				currentMap.setStatus(fromUri, CacheStatus.QUEUED);
				
				// Convenient time to ensure cache directory exists
				File cacheDir = new File(currentMap.getCacheDir());
				// The result of mkdirs is ignored, and a directory that already exists is fine.
				cacheDir.mkdirs();
				// The path is stored first, so TO_PATH below reads back the path that was just
				// generated.
				currentMap.setPath(fromUri, currentMap.makePath(fromUri));

				// Set up download request
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",fromUri); 
				downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TO_PATH",currentMap.getFilePath(fromUri));
				downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY", autoplay);
				// Tags the request with the cache name at this moment. FileDownloaderReceiver
				// treats a reply as current only when its AUDIO_CACHE_FILENAME still equals
				// currentName.
				downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUDIO_CACHE_FILENAME", currentName);
				downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null) {
					downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY_INTENT", playIntent);
				}
				downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.OVERWRITE", false);
				
				// Reject html responses
				ArrayList<String> unacceptable = new ArrayList<String>();
				// A response of this type is listed as unacceptable, so an HTML page is not saved
				// as audio.
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(downloadIntent);
				
				// Track concurrent downloads
				addPending(fromUri);
				
				return true;
			}
		}
		// Reached when there is no map or URI, or when downloads are not allowed. It undoes the
		// count raised above.
		onDownloadFinished();
		return false;
	}
	public final boolean downloadQuietly(String fromUri) {
		// Same as download with no overwrite, no autoplay and no play intent.
		return download(fromUri, false, false, null);
	}
	public final void cancelDownload(String fromUri) {
		// Only a QUEUED or DOWNLOADING item is cancelled. Any CANCELLED broadcast the downloader
		// then sends is handled by FileDownloaderReceiver.
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			CacheStatus status = currentMap.getStatus(fromUri);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUDIO_CACHE_FILENAME", currentName);

				// Fire & forget; this just starts the service
				startService(cancelIntent);
			}
		}
	}
	// Deletes a cached file
	public final boolean deleteCached(final String fromUri) {
		// Returns false when there is no map, the URI is empty, downloads are not allowed, or the
		// item is not cached. Otherwise it returns true, even when nothing needed deleting.
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			if (CachePreferences.isDownloadAllowed() && currentMap.isCached(fromUri)) {
				final String path = currentMap.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File download = new File(path);
					// An existing file is deleted asynchronously, and the map is updated only
					// after a successful delete. If the file is already gone, the map is reset at
					// once without a broadcast. An empty path changes nothing.
					if (download.exists()) {
						FileDeleteTask.DeleteListener listener = new FileDeleteTask.DeleteListener() {
							@Override
							public final void onDeleteResult(boolean result) {
								if (result) {
									currentMap.setKeep(fromUri, false);
									currentMap.setStatus(fromUri, CacheStatus.READY);
									notifyDeleted(fromUri, path);
								} else {
									notifyError(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						};
						FileDeleteTask task = new FileDeleteTask(listener);
						// The delete runs off the calling thread, so the result arrives later
						// through the listener.
						task.execute(path);
						return true;
					}
					currentMap.setKeep(fromUri, false);
					currentMap.setStatus(fromUri, CacheStatus.READY);
				}
				return true;
			}
		}
		return false;
	}
	
	private void startSetDownloaded(String cacheName, String fromUri, String toPath, Intent sourceIntent) {
		// All three values must be non-empty, otherwise nothing is started.
		if (cacheName != null && cacheName.isEmpty() == false && fromUri != null && fromUri.isEmpty() == false && toPath != null && toPath.isEmpty() == false) {
			Intent updaterIntent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (sourceIntent != null) {
				// Copying the downloader's extras carries flags such as AUTOPLAY and
				// AUTOPLAY_INTENT along with the request.
				updaterIntent.putExtras(sourceIntent.getExtras());
			}
			// These are put after the copy, so they override any extras of the same name that came
			// from the source intent.
			updaterIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUDIO_CACHE_FILENAME", cacheName);
			updaterIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.KEY", fromUri);
			updaterIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PATH", toPath);
			// Started as a foreground service so it can run even when the app is in the background
			// on newer API levels.
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}
	// AudioCacheUpdater broadcast receiver
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PATH");
					
					// Start playback
					if (intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							// Immediate playback action
							try	{
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// The URI is removed before the broadcast, and the count is lowered after it,
					// which matches the order used for current-cache downloads.
					boolean shouldEnd = false;
					if (isPending(fromUri)) {
						removePending(fromUri);
						shouldEnd = true;
					}
					notifyDownloaded(fromUri, toPath);
					if (shouldEnd) {
						onDownloadFinished();
					}
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
	public final void setStatus(String key, CacheStatus status) {
		// Does nothing once onDestroy has cleared the map.
		if (currentMap != null) {
			currentMap.setStatus(key, status);
		}
	}
	public final void setProgress(String key, int progress) {
		// Does nothing once onDestroy has cleared the map.
		if (currentMap != null) {
			currentMap.setProgress(key, progress);
		}
	}
	
	// Send start load
	final void startLoad(String filename) {
		// Empty names and the name already loading are skipped. loadingName is set before
		// startService, so a repeat call made in between is dropped.
		if (filename != null && filename.length() > 0 && filename.equals(loadingName) == false) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME", filename);
			
			loadingName = filename;
			startService(intent);
			// A load of the deferred name makes the deferred request redundant.
			if (filename.equals(nextName)) {
				nextName = "";
			}
		}
	}
	// AudioCacheLoader broadcast receiver
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handles AudioCacheLoader outcomes. Merge loads come from loadIfMissing. Plain loads
			// apply only when the file is still the current cache or the load in flight.
			if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// mergeCache returns false when no map for the file is in the registry.
						// The load then produces no LOADED broadcast.
						if (mergeCache(filename)) {
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					} else if (filename.equals(currentName)) {
						// Merges the in-memory map into the loaded one, so entries added while
						// loading are kept. If no map is registered, switchCache starts a load,
						// but it is skipped because loadingName still equals this name.
						switchCache(filename, true);
						if (filename.equals(nextName)) {
							nextName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						notifyLoaded(filename);
						loadingName = "";
					} else if (filename.equals(loadingName)) {
						// The file is no longer current, so only the in-flight marker is cleared
						// and the map is not switched.
						loadingName = "";
					}
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
				if (filename != null && filename.equals(loadingName)) {
					notifyCancelled(filename);
					loadingName = "";
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Records the missing file so loadIfMissing does not request it again.
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingName)) {
					reportError();
					loadingName = "";
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.MERGE_AND_DELETE", false);
				// Failures of merge loads are silent. Only a failing plain load that is still in
				// flight is reported.
				if (!mergeAndDelete && filename != null && filename.equals(loadingName)) {
					reportError();
					loadingName = "";
				}
			}
		}
	}

	// Checks if cache has content that needs saving
	private boolean hasChanged() {
		// Example: a change at 5000 ms after a save that started at 4000 ms gives true. Equal
		// times give false.
		return (lastChangeTime > lastSaveTime);
	}
	
	private void saveIfChanged() {
		if (hasChanged()) {
			// Saves under currentName, and startSave ignores an empty name.
			startSave(currentName, currentMap);
		}
	}
	private void saveCache(String filename) {
		startSave(filename, currentMap);
	}

	public final void setCurrent(String name) {
		// An empty name is ignored. With a map and a current name, the current map is registered
		// and saved under the old name before switching without a merge. Example: from "a",
		// setCurrent("b") saves "a" and then switches to the registered "b", or to a fresh map
		// while "b" loads.
		if (name.length() > 0) {
			if (currentMap != null) {
				if (name.equals(currentName)) {
					// Duplicate
					return;
				}
				if (currentName == null || currentName.length() <= 0) {
					// With no current name yet, the unnamed map's entries are merged into the
					// named cache instead of being saved.
					switchCache(name, true);
					return;
				}
				putCache(currentName, currentMap);
				saveCache(currentName);
			}
			// When there is no map, nothing can be saved, so the switch happens directly.
			switchCache(name, false);
		}
	}

	// Send start save
	private void startSave(String filename, AudioCacheMap map) {
		// Empty names and null maps are ignored. A save for a name that is already saving is
		// dropped, not queued.
		if (filename != null && filename.length() > 0) {
			if (map != null) {
				if (filename.equals(savingName) == false) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// The map is registered before the saver starts, so getCache(filename) returns
					// it while the save runs.
					putCache(filename, map);
					intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME", filename);
					savingName = filename;
					// Recorded here and copied to lastSaveTime only when this save's SAVED reply
					// arrives.
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Handles AudioCacheSaver outcomes for the save in flight only. Each outcome clears
			// savingName and then starts any deferred load.
			if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					// lastSaveTime is when the save started, not when the saver replies, so changes
					// made while a save is running still count as unsaved. Example: a change at
					// 1000 ms, a save started at 1200, another change at 1500 and SAVED at 2000
					// leave lastSaveTime 1200 < lastChangeTime 1500, and hasChanged() returns
					// true.
					lastSaveTime = saveStartTime;
					
					Intent broadcastIntent = new Intent();
					// Rebroadcast under this service's own action, so clients do not depend on the
					// saver's actions.
					broadcastIntent.setAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME",filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
					savingName = "";
					// A deferred load waits until the save ends, so it cannot replace the map
					// while it is being written.
					if (nextName != null && nextName.length() > 0) {
						startLoad(nextName);
						nextName = "";
					}
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					notifyCancelled(filename);
					savingName = "";
					if (nextName != null && nextName.length() > 0) {
						startLoad(nextName);
						nextName = "";
					}
				}
			} else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					reportError();
					savingName = "";
					if (nextName != null && nextName.length() > 0) {
						startLoad(nextName);
						nextName = "";
					}
				}
			}
		}
	}
	
	private void switchCache(String name, boolean mergeCurrent) {
		// Takes the registered map for the name, or creates and registers a fresh one and starts
		// loading the file into it. currentName is updated last in both cases.
		AudioCacheMap map = getCache(name);

		if (map == null) {
			// No cache exists, so create it fresh
			currentMap = new AudioCacheMap(mapCallback);
			currentMap.statusListener = statusCallback;
			putCache(name, currentMap);  

			startLoad(name);
		} else {
			// Map exists, so switch to it, merging the current map if asked
			map.callback = mapCallback;
			map.statusListener = statusCallback;
			// Entries of the map being left are merged into the target only when asked and when it
			// is a different object.
			if (mergeCurrent && currentMap != null && map != currentMap) {
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		currentName = name;
	}

	private boolean mergeCache(String name) {
		// Maps cannot be merged to current cache
		if (name != null && name.length() > 0 && name.equals(currentName) == false) {
			AudioCacheMap merge = getCache(name);
			if (merge != null) {
				if (merge != null) {
					merge.callback = mapCallback;
					merge.statusListener = statusCallback;
					// The current map's entries go into the loaded map, which then becomes current
					// and is registered under currentName, so later saves write it under that
					// name.
					if (merge != currentMap && currentMap != null) {
						merge.mergeFrom(currentMap);
					}
					currentMap = merge;
					
					// Make current name generically used for next load or save
					putCache(currentName, currentMap);
				}
				// Delete merged file
				File delete = getFileStreamPath(name);
				// getFileStreamPath resolves the name inside the app's private files directory.
				String path = delete.getAbsolutePath();
				if (delete.exists()) {
					FileDeleteTask.DeleteListener listener = new FileDeleteTask.DeleteListener() {
						@Override
						public final void onDeleteResult(boolean result) {
						}
					};
					FileDeleteTask task = new FileDeleteTask(listener);
					task.execute(path);
				}
				// Remember the merged file is gone and drop its map
				AudioCacheService.markNotFound(this, name);
				if (name != null && name.length() > 0 && cacheMaps != null) {
					// Drops the merged map from the registry so a later getCache for that name
					// returns null.
					cacheMaps.remove(name);
				}
				return true;
			}
		}
		return false;
	}
	
	public final void loadIfMissing(String filename) {
		// Files flagged not found, and the current cache, are never requested. The flags are
		// stored in SharedPreferences, so they persist across restarts.
		if (filename.length() > 0) {
			boolean missing = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					missing = preferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (missing == false && filename.equals(currentName) == false) {
				// Load the file to merge it with the current cache and delete it
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FILENAME", filename);
				loaderIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.MERGE_AND_DELETE", true);
				// The loader's LOADED or FILE_NOT_FOUND reply carries MERGE_AND_DELETE, which
				// routes it to the merge branch of AudioCacheLoaderReceiver.
				startService(loaderIntent);
			}
		}
	}	
	/**
	 * Each accessor delegates to the current map and, after onDestroy, returns a neutral value:
	 * false, "", CacheItem.empty(), or no change.
	 */
	public final boolean isCached(String key) {
		if (currentMap != null) {
			return currentMap.isCached(key);
		}
		return false;
	}
	public final boolean isDownloaded(String key) {
		if (currentMap != null) {
			return currentMap.isDownloaded(key);
		}
		return false;
	}
	public final String getFilePath(String key) {
		if (currentMap != null) {
			return currentMap.getFilePath(key);
		}
		return "";
	}
	public final CacheItem getItem(String key) {
		if (currentMap != null) {
			return currentMap.getItem(key);
		}
		return CacheItem.empty();
	}
	public final void setKeep(String key, boolean keep) {
		if (currentMap != null) {
			currentMap.setKeep(key, keep);
		}
	}
	/**
	 * Static so receivers can call it with AudioCacheService.this. apply() writes asynchronously,
	 * and the flag is set to true only; it is never cleared here.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * An empty name is ignored. A null cache removes the entry, because ConcurrentHashMap does not
	 * accept null values. The map is created on first use.
	 */
	public static void putCache(String name, AudioCacheMap cache) {
		if (name != null && name.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache == null) {
					cacheMaps.remove(name);
				} else {
					cacheMaps.put(name, cache);
				}
			}
		}
	}
	public static AudioCacheMap getCache(String name) {
		// Returns null for an empty name, before any put, or when nothing is stored under the
		// name.
		if (name != null && name.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(name);
		}
		return null;
	}
	/**
	 * Returns the part after the last '/', or after the last '\\' when there is no '/'. Example:
	 * "/x/y/song.mp3" gives "song.mp3", and a path with neither character is returned unchanged.
	 */
	private static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		if (slash < 0) {
			slash = path.lastIndexOf('\\');
		}
		if (slash >= 0) {
			return path.substring(slash + 1);
		}
		return path;
	}
}
