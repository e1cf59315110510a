package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, saving and
 * expansion of playlist files in a background thread.
 * <ul>
 *     <li><p>{@link #ACTION_LOAD} with the {@link #EXTRA_FILE_NAME} (required) and
 * {@link #EXTRA_MAX_AGE_MILLISECS} (optional, 24 hours by default) extras loads a
 * playlist from a file and broadcasts {@link #BROADCAST_PLAYLIST_LOADED},
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR}.</p></li>
 *
 *     <li><p>{@link #ACTION_EXPAND} builds a new playlist out of the current one and the
 * string arrays given by the resource id extras, broadcasts
 * {@link #BROADCAST_PLAYLIST_EXPANDED} or {@link #BROADCAST_ERROR} and optionally saves
 * the result to {@link #EXTRA_FILE_NAME} if {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.</p></li>
 *
 *     <li><p>{@link #ACTION_SAVE} with the {@link #EXTRA_FILE_NAME} extra saves the current
 * playlist and broadcasts {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_ERROR}.</p></li>
 *
 *     <li><p>{@link #ACTION_CANCEL} cancels a running load or expansion and stops the service.</p></li>
 * </ul>
 * <p>The last status is stored in the shared preferences and can be read with
 * {@link #readStatus(ContextWrapper)}.</p>
 */
public class Audio467798_PlaylistManager extends IntentService {

    // Actions

    /**
     * Action for loading a playlist.
     */
    private static final String ACTION_LOAD = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.action.LOAD";

    /**
     * Action for saving the current playlist to the file named by EXTRA_FILE_NAME.
     */
    private static final String ACTION_SAVE = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.action.SAVE";

    /**
     * Action for expanding a playlist file.
     */
    private static final String ACTION_EXPAND = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.action.EXPAND";

    /**
     * Action for cancelling loading and expanding.
     */
    private static final String ACTION_CANCEL = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.action.CANCEL";

    // Extra parameter identifiers of actions

    /**
     * File name extra of the load, expand and save actions.
     */
    private static final String EXTRA_FILE_NAME = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME";

    /**
     * Extra parameter of ACTION_EXPAND to set the save after expansion flag of the playlist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra parameter of ACTION_LOAD to specify a maximum age of a stored
     * playlist file. Older files are treated as stale and not loaded.
     * Default is {@link #DEFAULT_MAX_AGE_MILLISECS}
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra parameter of ACTION_EXPAND to set the resource id of
     * the playlist item file array.
     */
    private static final String EXTRA_HREF_FILES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra parameter of ACTION_EXPAND to set the resource id of
     * playlist title array.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra parameter of ACTION_EXPAND to set the resource id of
     * playlist description array.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra parameter of ACTION_EXPAND to set the resource id of
     * playlist track type array.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Playlist id extra of the broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions and extras

    /**
     * Broadcast action emitted when the playlist object has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action emitted when the
     * playlist object has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action emitted when the playlist was expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action emitted when loading, expanding or saving failed or was cancelled.
     * Upon this error caller should examine the value of the {@link Audio467798_PlaylistManager#EXTRA_STATUS}
     * status extra of the intent.
     */
    private static final String BROADCAST_ERROR = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast action emitted when the playlist object has been requested to be loaded but
     * could not be loaded, for example because the file was not found or was stale.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Status extra of the error and not loaded broadcasts. Holds the name of a
     * {@link PlaylistStatus} value.
     */
    private static final String EXTRA_STATUS = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.STATUS";

    /**
     * The playlist that expand and save act on. It is static, so it outlives each service
     * instance; a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent is handled, so the handlers use it without a
     * null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * store, expander and cancelled are written by onStartCommand and onDestroy on the main thread
     * while onHandleIntent reads them on the worker thread; volatile makes those writes visible
     * across threads.
     */
    private volatile Playlist.PlaylistFileLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Holds the status of the playlist after calling ACTION_LOAD
     * ACTION_SAVE ACTION_EXPAND.
     * @see #readStatus(android.content.ContextWrapper)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio467798_PlaylistManager(){
        super("Audio467798_PlaylistManager");
    }

    /**
     * Creates a new loading intent with ACTION_LOAD action for the specified
     * context (activity or application). The file age is not checked.
     * @param context The context.
     * @param loadFileName The file name (without any path prefix) of the
     *                     playlist to load.
     */
    static Intent newLoadIntent(Context context, String loadFileName){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio467798_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, loadFileName);
        // An explicit 0 disables the age check; without this extra the handler would apply the 24
        // hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads a playlist from a file and returns it.
     * Returns null and sets {@link #status} on error or if file is stale.
     * @param startFileName The file name (without any path prefix) of the
     *                     playlist to load.
     * @param dontRenewIfBeforeMilliSecs Maximum age of the file; zero or less
     *                                   disables the age check.
     */
    private Playlist loadPlaylist(String startFileName, long dontRenewIfBeforeMilliSecs){
        // Stays null for stale, missing, unreadable or cancelled files; the caller tells these
        // apart by status and the cancellation flags.
        Playlist playlist = null;
        store = new Playlist.PlaylistFileLoader();
        if (store != null) {
            try {
                // Now is taken before opening, so the age is measured from when the load started.
                // Age is now minus lastModified in milliseconds: a file written 2 hours ago gives
                // 7,200,000, below the 86,400,000 default, so it loads.
                long now = System.currentTimeMillis();
                store.open(this, startFileName);
                // If open sets the cancelled or error state without throwing, the status is
                // ERROR_LOADING; the handler reports a cancel as CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {

                    // Determine if the playlist file is too old
                    long age = now - store.lastModified;
                    // A negative age, a modification time ahead of the clock, also counts as stale
                    // when the check is on.
                    if (dontRenewIfBeforeMilliSecs > 0 &&
                            (age < 0 || age > dontRenewIfBeforeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before the handler stores or broadcasts the playlist, and before
                        // cancellation is checked.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to stay above the
                // general one or the code won't compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status value of the playlist saved to the shared preferences.
     * @param contextWrapper The context wrapper to retrieve preference values for.
     * @return A valid existing PlaylistStatus value or UNKNOWN if no status value stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file name and the "STATUS" key must match those in setStatus.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix(){
        // Matches the action and broadcast names only; the extra names use a prefix without
        // "Audio467798.".
        return "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager.";
    }

    /**
     * Sets the playlist used by the expand and save actions.
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * Sets {@link #status} to one of {@link PlaylistStatus#SAVING},
     * {@link PlaylistStatus#SAVED} or {@link PlaylistStatus#ERROR_SAVING}.
     * @param playlist The playlist object to save.
     * @param startFileName The file name (without any path prefix) of the
     *                     playlist to save.
     */
    private void savePlaylist(Playlist playlist, String startFileName){
        boolean broadcastSaved = false;
        // A null playlist or a null or empty name skips writing and falls through to the error
        // branch.
        if (playlist != null && startFileName != null && !"".equals(startFileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFileLoader(playlist);
            if (store == null)
                return;
            // Save the playlist file
            try {
                // Only a write that returns normally counts as saved; an IOException leaves
                // broadcastSaved false.
                store.save(this, startFileName);
                broadcastSaved = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!broadcastSaved) {
            // Status must be set before broadcastError, which copies the current status into the
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(startFileName, null);
        } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILE_NAME, startFileName);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Stores the new status value after playlist operations.
     * @param status The new status of the PlaylistManager after an operation.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        // commit() writes synchronously, so a readStatus from another component right after sees
        // the new value.
        SharedPreferences sp = getSharedPreferences("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467798.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the name of the file whose processing has ended with an error,
     * including load error.
     * @param fileBaseName The base file name (without path prefix) of the playlist.
     * @param playlistId The playlist id.
     */
    private void broadcastError(String fileBaseName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Read from the field, so callers set the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileBaseName != null)
            broadcast.putExtra(EXTRA_FILE_NAME, fileBaseName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist(){return currentPlaylist;}

    /**
     * Returns true if stored value of status in shared preferences is expanding.
     * @param contextWrapper Context wrapper for getting shared preferences.
     * @return True if the playlist manager is in playlist expansion.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if stored value of status in shared preferences is loading or expanding.
     * @param contextWrapper Context wrapper for getting shared preferences.
     * @return True if the playlist manager is in playlist loading or expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if stored value of status in shared preferences is saving or expanding.
     * @param contextWrapper Context wrapper for getting shared preferences.
     * @return True if the playlist manager is in playlist saving or expansion.
     */
    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load or expansion; a running save is left alone
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
            store.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String startFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra the 24 hour default applies; newLoadIntent always sends 0
                // instead.
                final long maxFileAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // Load the existing playlist file
                if (startFileName != null && !"".equals(startFileName)) {
                    Playlist playlist = loadPlaylist(startFileName, maxFileAgeMilliSecs);
                    // Cancellation check
                    if (cancelled || store != null && store.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        // Cancellation wins over a result: even a fully read playlist is dropped
                        // and currentPlaylist stays unchanged, though status FRESH and
                        // AudioService may already have been set and told.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(startFileName, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending so receivers that call getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILE_NAME, startFileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILE_NAME, startFileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(startFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist with the items of the given resource arrays
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Kept for the error broadcasts below.
                    final String id = currentPlaylist.id;
                    // Get expansion parameters
                    final int startPlaylistItemFileHrefsResId = intent.getIntExtra(EXTRA_HREF_FILES_RES_ID, 0);
                    final int startPlaylistItemTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int startPlaylistItemDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int startPlaylistItemTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // cancelled is never cleared in this instance, so once set every later
                    // expansion handled by it ends here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The result keeps the current playlist's id, title and the metadata
                            // copied below; its items come only from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                // Fill string arrays out of their resource ids
                                final String[] startPlaylistItemFileHrefs = resources.getStringArray(startPlaylistItemFileHrefsResId);
                                final String[] startPlaylistItemTitles = resources.getStringArray(startPlaylistItemTitlesResId);
                                final String[] startPlaylistItemDescs = resources.getStringArray(startPlaylistItemDescsResId);
                                final String[] startPlaylistItemTypes = resources.getStringArray(startPlaylistItemTypesResId);
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;
                                expander.activityClassName = currentPlaylist.activityClassName;
                                playlist = expander.addTracks(startPlaylistItemFileHrefs, startPlaylistItemTitles,
                                        startPlaylistItemDescs, startPlaylistItemTypes).build();
                            }
                        }
                    }
                    // Cancellation check
                    if (expander != null && expander.isCancelled()) {
                        // An expander.cancel() from onStartCommand or onDestroy shows up here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; the static field is switched to it only
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified because the local currentPlaylist shadows the static
                            // field.
                            Audio467798_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast; the save status then replaces
                        // EXPANDED in the preferences.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist: nothing to expand, so neither file name nor id is sent.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String startFileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Saves the static current playlist; if none was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, startFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancelled so pending loads and expansions exit early
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so it can flag a load or expansion that onHandleIntent is
            // still running on the worker thread.
            cancelled = true;
            if (store != null)
                store.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf() ends the service, and onDestroy also cancels any running store or expander
            // work.
            stopSelf();
        }
        // The cancel intent still goes to the queue; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Default maximum age of a stored playlist file (24 hours).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
}
