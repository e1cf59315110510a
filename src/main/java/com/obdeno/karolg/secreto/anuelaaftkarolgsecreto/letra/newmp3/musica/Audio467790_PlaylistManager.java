package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread, but ACTION_CANCEL is acted
 * on in onStartCommand on the main thread, so it can reach into a load or expand already running.
 * The status is also stored in shared preferences so the static queries below can read it without
 * a service instance.
 */
public class Audio467790_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class resets this flag, so once a cancel arrives, later loads and expands
	 * handled by the same instance also report cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * This is replaced on every load and save, so a cancel only reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistFileLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	// Current Playlist
	private static Playlist currentPlaylist;
	
	// Action types
	
	private static final String ACTION_LOAD = 
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.action.CANCEL";
	
	// Intent extra keys
	
	private static final String EXTRA_STATUS = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast action types
	
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Return Intent formatted to load a playlist file.
	 * 
	 * @param fileName Full path of the file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio467790_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of zero means the file is loaded no matter when it was
		// last saved.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load a playlist from disk.
	 * 
	 * @param fileName Full path of the file.
	 * @param maxAgeMillisecs Maximum age of the saved file; zero for no limit.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFileLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before reading, so reading time does not add to the age. With
			// maxAgeMillisecs 86,400,000 (one day), a file saved 90,000,000 ms ago is stale. A
			// negative age, where the save time is later than now, is stale as well.
			long now = System.currentTimeMillis();
			
			playlistLoader.open(this, fileName);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// onHandleIntent reports a cancel as CANCELLED_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist; // Cancelled or failed
			}
			
			// Age in milliseconds
			long age = now - playlistLoader.lastModified;
			// A maxAgeMillisecs of zero means that playlist age does not matter.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				// If the saved playlist is too old then don't bother returning it.
				setStatus(PlaylistStatus.STALE);
				// STALE reaches listeners through the status extra of the not-loaded broadcast.
				return null;
			}
			
			// Load the selected playlist.
			playlist = playlistLoader.createPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before onHandleIntent checks for a cancel and sets
			// currentPlaylist, so it can receive a playlist that is then discarded.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e2) {
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default
		
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return status;
		}
		
		// Return the stored value if any is found.
		if (settings.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches an enum
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Return the prefix shared by this service's action and broadcast names.
	 */
	public static String getPrefix() {
		// This prefix covers the action and broadcast names only. The extra keys lack the
		// "Audio467790." segment and do not start with it.
		return "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager.";
	}
	
	/**
	 * Assign a new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return The current Playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @return true if the stored status says a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return Audio467790_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the playlist manager is loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = Audio467790_PlaylistManager.getStatus(wrapper);
		// EXPANDING counts as both loading and busy.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return true if the playlist manager is saving or expanding a playlist.
	 */
	static boolean isBusy(ContextWrapper wrapper) {
		PlaylistStatus status = Audio467790_PlaylistManager.getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The system needs a public no-argument constructor. The name is used for the worker thread.
	 */
	public Audio467790_PlaylistManager() {
		super("Audio467790_PlaylistManager");
	}
	
	private static final String PREFS_NAME =
			"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467790.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Save the status of the playlist manager to a preference file.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		// The field is updated even if the preferences cannot be written, because the broadcasts
		// read the field.
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		
		editor.putString(STATUS, newStatus.name());
		
		// commit writes synchronously, so getStatus sees the new value as soon as this returns.
		// That is acceptable on the worker thread.
		editor.commit();
	}
	
	/**
	 * Broadcast an error together with the current status.
	 * 
	 * @param fileName The playlist file (null may be passed for no file name).
	 * @param playlistId ID of the playlist (null may be passed for no ID).
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, because the broadcast reports the field as it
		// stands.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Write a playlist file.
	 * 
	 * @param fileName The full path of the file to save or null
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		// Verify arguments
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// This is set again here so a save that follows an expand also shows SAVING, which keeps
		// onDestroy from cancelling the write.
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistFileLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			// Notify local listeners.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate(); // Always call superclass
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel any ongoing processing.
		if (status != PlaylistStatus.SAVING) { // A save in progress is not interrupted
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				// The loader is cancelled by setting its state directly.
				playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is stored before the arguments are checked, so a bad request ends as
			// ERROR_LOADING instead of UNKNOWN.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent. createLoadIntent always
			// sends 0, which means no age limit.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// Verify arguments
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// If handling the ACTION_CANCEL intent stopped the file processing,
			// don't use the playlist.
			if (cancelRequested 
					|| (playlistLoader != null && playlistLoader.isCancelled()) 
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				// A playlist that loaded successfully is still dropped here if a cancel was seen.
				// An expander cancelled earlier in this instance also makes this load report
				// cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				
				if (playlist != null) {
					
					// Notify local listeners.
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only when a load succeeds.
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}
			
			} else {
				// Notify local listeners that none was loaded, with the
				// status that caused it.
				Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
				bcast.putExtra(EXTRA_STATUS, status.name());
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Intents run in order, so this saves whatever playlist a LOAD or EXPAND queued
			// earlier produced.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// A snapshot is taken because currentPlaylist is static and is replaced further down.
			final Playlist baseList = currentPlaylist;
			if (baseList == null) {// Verify argument.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = baseList.id;
			// Every resource ID must be supplied. With the default of 0, getStringArray throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			Playlist expandedPlaylist = null;
			
			if (cancelRequested) {
				// If handling the ACTION_CANCEL intent stopped the setup
				// processing, don't use the playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseList.id);
				return;
			} else if (baseList != null) { // Verify playlist.
				
				Resources resources = getResources();
				if (resources != null) { // Verify resources.
					
					playlistExpander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
					if (playlistExpander != null) { // Verify expander.
						
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						playlistExpander.description = baseList.description;
						playlistExpander.date = baseList.date;
						playlistExpander.creator = baseList.creator;
						playlistExpander.image = baseList.image;
						playlistExpander.activityClassName = baseList.activityClassName;
						// The expanded playlist keeps the base list's id, title and metadata.
						expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// The expansion may have been cancelled meanwhile.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded list, before currentPlaylist is switched to it.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					
					// Notify local listeners.
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcast);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may still be working on the
				// worker thread.
				cancelRequested = true;
				// If currently processing a file ACTION_LOAD or ACTION_EXPAND,
				// the operation will obey this request and do the following 
				// once it gets control.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued. When it reaches onHandleIntent, nothing happens.
		return super.onStartCommand(intent, flags, startId);
	}
}
