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
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. It reports each result through local broadcasts and persists its status so other
 * components can read it through the static getters.
 */
public class Audio467786_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN; 
	/**
	 * Holds whichever loader is active, for loading or saving, so a cancel arriving on the main
	 * thread can reach it.
	 */
	private volatile Playlist.PlaylistFileLoader playlistStore	= null;
	private volatile Playlist.PlaylistExpander playlistExpander	= null;
	/**
	 * Only ever set to true. Once a cancel reaches this instance, every later load or expand it
	 * handles reports cancellation.
	 */
	private volatile boolean cancelled		= false;
	
	/**
	 * Static, so it outlives this service instance and is what the save and expand actions operate
	 * on.
	 */
	private static Playlist currentPlaylist	= null;
	private LocalBroadcastManager broadcastManager		= null;
	
	
	protected static final String PREFIX	= "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.";
	protected static final String ACTION_PREFIX	= PREFIX + "action."; 
	
	/**
	 * Extra keys use their own prefix rather than PREFIX. Senders and receivers must use these
	 * constants, not rebuilt strings.
	 */
	protected static final String EXTRA_PREFIX	= "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.";
	protected static final String EXTRA_FILENAME	= EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_STATUS		= EXTRA_PREFIX + "STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID 		= EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	protected static final String BROADCAST_PREFIX	= PREFIX + "broadcast."; 
	protected static final String INTENT_FILTER_BROADCAST	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String INTENT_FILTER_BROADCAST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String INTENT_FILTER_BROADCAST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String INTENT_FILTER_BROADCAST_ERROR		= BROADCAST_PREFIX + "ERROR";
	protected static final String INTENT_FILTER_BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	protected static final String ACTION_EXPAND		= ACTION_PREFIX + "EXPAND";
	protected static final String ACTION_LOAD		= ACTION_PREFIX + "LOAD";
	protected static final String ACTION_SAVE		= ACTION_PREFIX + "SAVE";
	protected static final String ACTION_CANCEL		= ACTION_PREFIX + "CANCEL";

	private static final String PREFS_NAME = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio467786_PlaylistManager.currentPlaylist = currentPlaylist;
		
		return;
	}
	/**
	 * Returns UNKNOWN when no status was ever persisted. Stored names must match PlaylistStatus
	 * constants, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the last persisted status
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio467786_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status	= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	/**
	 * commit() writes synchronously, so the new status is readable before the broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status	= status;
		
		// Persist the status so that it can be queried from other components
		SharedPreferences prefs = this.getSharedPreferences(Audio467786_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus status	= getStatus(contextWrapper);
		
		return 	(status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	/**
	 * LOADING is not counted as busy; only SAVING and EXPANDING are.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		
		PlaylistStatus status	= getStatus(contextWrapper);
		
		return 	(status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}
    /**
     * Sends an explicit max age of 0, which disables the age check. Without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {

    	// Construct operation intent (load)
        Intent operIntent = new Intent(	ACTION_LOAD,
				null,
				ctx,
				Audio467786_PlaylistManager.class);

        // filepath to playlist file
        operIntent.putExtra(Audio467786_PlaylistManager.EXTRA_FILENAME,
				filename);
        
        // max age in milliseconds. 0 means load no matter how old.
        operIntent.putExtra(Audio467786_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
        
        return operIntent;
    }

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio467786_PlaylistManager() {
		super("Audio467786_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every result goes out through this manager, so only receivers in this process see it.
		this.broadcastManager	= LocalBroadcastManager.getInstance(this);
		
		return;
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel intent also lands here, after onStartCommand has already acted on it, so its
		// branch below does nothing.
		if (intent != null) {
			String action	= intent.getAction();
			
			// Process load action
			if (ACTION_LOAD.equals(action)) {
				
				// We are now loading the playlist file
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename	= intent.getStringExtra(Audio467786_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day
				long max_age_ms	= intent.getLongExtra(
						Audio467786_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS
				);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ( !(filename == null) && !(filename.equals("")) ) {
					
					// Attempt loading the playlist
					Playlist playlist	= this.loadPlaylist(filename, max_age_ms);
					
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (this.cancelled || 
							(  !(this.playlistStore		== null) && 
									this.playlistStore.isCancelled() 		) ||
							(  !(this.playlistExpander	== null) && 
									this.playlistExpander.isCancelled() 	)
					) {
						// Playlist loading was cancelled
						
						// Update status
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						// Broadcast error
						this.broadcastError(filename, null);

					} else if (playlist != null) {
						
						// Broadcast loading developed correctly
						Intent broadcastIntent	= new Intent();
						broadcastIntent.setAction(Audio467786_PlaylistManager.INTENT_FILTER_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						Audio467786_PlaylistManager.currentPlaylist	= playlist;
						
						broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						// Fires an intent to spawn a "broadcast" in this process.
						broadcastManager.sendBroadcast(broadcastIntent);
						
					} else {
						// Broadcast error
						
						Intent broadcastIntent	= new Intent();
						broadcastIntent.setAction(Audio467786_PlaylistManager.INTENT_FILTER_BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_FILENAME, filename);

						
						// Fires an intent to spawn a "broadcast" in this process.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					
					// Update status
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast error
					this.broadcastError(filename, null);
				}
			}

			// Process expand action
			else if (ACTION_EXPAND.equals(action)) {
				
				// We are now expanding the playlist
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist	= null;
				// Local snapshot, so the playlist being expanded stays the same even if the static
				// one is replaced meanwhile.
				Playlist currentPlaylist	= Audio467786_PlaylistManager.currentPlaylist;
				String playlistId	= null;

				// Resource ids default to 0 when their extras are absent. getStringArray throws
				// Resources.NotFoundException for an unknown id, so callers must supply all four.
				int files_res = 0;
				int descriptions_res = 0;
				int titles_res = 0;
				int trackTypes_res = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
			
				if (currentPlaylist != null) {
		
					playlistId	= currentPlaylist.id;
					
					files_res = intent.getIntExtra(Audio467786_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titles_res = intent.getIntExtra(Audio467786_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptions_res = intent.getIntExtra(Audio467786_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes_res = intent.getIntExtra(Audio467786_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Audio467786_PlaylistManager.EXTRA_FILENAME);
					// True only when the flag extra is set and the filename is not empty. A
					// missing filename still passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding	= !("".equals(filename));
					saveAfterExpanding	&= intent.getBooleanExtra(Audio467786_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.cancelled) {

						// Playlist expansion was cancelled
						
						// Update status
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast error
						this.broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {
						
						Resources resources = this.getResources();
						if (resources != null) {
							
							// Create playlist expander object
							this.playlistExpander	= new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (this.playlistExpander != null) {

								// Retrieve dynamic lists stored on the resources XML file
								String[] files			= resources.getStringArray(files_res);
								String[] titles			= resources.getStringArray(titles_res);
								String[] descriptions	= resources.getStringArray(descriptions_res);
								String[] trackTypes		= resources.getStringArray(trackTypes_res);
								
								// Use same start time and time-out as in the original playlist
								this.playlistExpander.startTime	= currentPlaylist.startTime;
								this.playlistExpander.timeout	= currentPlaylist.timeout;
								
								// use same context and resId as in the original playlist 
								this.playlistExpander.context	= currentPlaylist.context;
								this.playlistExpander.resId	= currentPlaylist.resId;
								this.playlistExpander.activityClassName	= currentPlaylist.activityClassName;
								
								// Expand
								playlist	= this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Check if a cancellation order is issued (while the thread was expanding the playlist)
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						// Playlist expansion was cancelled
						
						// Update status
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast error
						this.broadcastError(null, playlistId);
						
						return;
					}
					
					// Check if the playlist was expanded
					if (playlist != null) {
						
						// Update status
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// Let the AudioService know that the playlist has been modified
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast expanding developed correctly
						Intent broadcastIntent	= new Intent();
						broadcastIntent.setAction(Audio467786_PlaylistManager.INTENT_FILTER_BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Swapped before the broadcast so receivers read the expanded playlist.
						Audio467786_PlaylistManager.currentPlaylist	= playlist;

						broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						// Fires an intent to spawn a "broadcast" in this process.
						broadcastManager.sendBroadcast(broadcastIntent);

						// Automatically save to file
						if (saveAfterExpanding) {
							
							// Automatically save to file
							this.savePlaylist(playlist, filename);
						}
					} else {
						
						// Update status
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast error
						this.broadcastError(null, playlistId);
					}
					
				} else {
					
					// Update status
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast error
					this.broadcastError(null, playlistId);
				}
			}
			
			// Process save action
			else if (ACTION_SAVE.equals(action)) {
				
				// Update status
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current at this moment. A null playlist or a null or
				// empty filename ends in ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Automatically save to file
				this.savePlaylist(Audio467786_PlaylistManager.currentPlaylist, filename);

			}
			
			// Process cancel action
			else if (ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand
			}
		}
		return;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
	    if (intent != null) {
	    	String action	= intent.getAction();
	    	if (action != null) {
	    		if (ACTION_CANCEL.equals(action)) {
	    			
	    			this.cancelled	= true;
	    			
	        		if (this.playlistStore != null) {
	        			this.playlistStore.state	= Playlist.PlaylistFileLoader.FileState.CANCELLED;
	        		}
	        		
	        		if (this.playlistExpander != null) {
	        			this.playlistExpander.cancel();
	        		}
	        		
	    			// Stop the service
	        		this.stopSelf();
	    		}
	    	}
	    }

	    // The cancel intent is still queued, so onHandleIntent receives it too.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A save in progress is left to finish, while a load or a running or pending expansion is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Stop reloading
		if (this.status != PlaylistStatus.SAVING) {
			
			if ((this.playlistStore != null) && 
					(this.playlistStore.isLoading() || 
							this.playlistStore.isSaving())
			) {
				this.playlistStore.state	= Playlist.PlaylistFileLoader.FileState.CANCELLED;
			}
		}
		
		if ((this.playlistExpander != null) && 
				(this.playlistExpander.isRunning() || 
						this.playlistExpander.isPending())
		) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
		
		return;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status is set
	 * for every case except cancelled.
	 */
	private Playlist loadPlaylist(String filename, long max_age_ms) {

		Playlist.PlaylistFileLoader fileLoader	= new Playlist.PlaylistFileLoader();
		// Assign created loader to cancellable object
		this.playlistStore	= fileLoader;
		Playlist playlist	= null;
		
		if (fileLoader != null) {
			try {
				// Reference time for age checks
				long reference	= System.currentTimeMillis();
				
				// Open the playlist file
				fileLoader.open(this, filename);
				
				// Check if the playlist loading was cancelled or failed
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					
					// The caller reports a cancel as CANCELLED_LOADING
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					
					// Compute age
					long age	= reference - fileLoader.lastModified;
					
					// If max_age_ms is 0, age is ignored
					if ((max_age_ms <= 0) || ((age >= 0) && (age <= max_age_ms))) {
						// Load playlist (only if it is not too old ) 
						playlist	= fileLoader.createPlaylist(this);
						// Update status
						this.setStatus(PlaylistStatus.FRESH);
						
						// Let the AudioService know that the playlist has been modified
						AudioService.onPlaylistLoaded(playlist);

					} else {
						// Update status
						this.setStatus(PlaylistStatus.STALE);
						
						// No playlist object is returned
						playlist	= null;
					}
				}
			
			} catch (FileNotFoundException e) {
				
				// Update status with proper code
				this.setStatus(PlaylistStatus.NOT_FOUND);

				playlist	= null;
			} catch (IOException e) {

				e.printStackTrace();
				// Update status
				this.setStatus(PlaylistStatus.ERROR_LOADING);

				playlist	= null;
			}
		}
		
		return playlist;
	}
	/**
	 * Success returns early after broadcasting SAVED. Bad arguments or an IOException fall through
	 * to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (	((playlist != null)) && 
				((filename != null) && 
						!(filename.equals(""))) ) {
			
			// Update status
			this.setStatus(PlaylistStatus.SAVING);
			
			// Set up file loader in save mode
			this.playlistStore	= new Playlist.PlaylistFileLoader(playlist);

			if (this.playlistStore == null) {
				return;
			}
			
			try {
				// Save playlist to the given file
				this.playlistStore.save(this, filename);

				// Update status
				this.setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio467786_PlaylistManager.INTENT_FILTER_BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				
				// Just print error
				e.printStackTrace();
			}
		}

		// Update status
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		
		// Broadcast error
		this.broadcastError(filename, null);

		return;
	}
	
	/**
	 * EXTRA_STATUS comes from the current field, so setStatus must run before this. Filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Broadcast error
		Intent broadcastIntent	= new Intent();
		broadcastIntent.setAction(Audio467786_PlaylistManager.INTENT_FILTER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio467786_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		
		// Fires an intent to spawn a "broadcast" in this process.
		broadcastManager.sendBroadcast(broadcastIntent);
		
		return;
	}
	public static String getPrefix() {
		
		return Audio467786_PlaylistManager.PREFIX;
	}
}
