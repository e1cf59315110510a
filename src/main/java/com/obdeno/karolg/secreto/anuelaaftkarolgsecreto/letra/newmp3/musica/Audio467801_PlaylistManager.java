/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a named file,
 * expanding the current playlist with tracks from string-array resources, and saving it to a file.
 * Each outcome is announced through LocalBroadcastManager using the action and extra keys defined
 * here. Every status change is also written to private SharedPreferences, so other components can
 * read it through the static getters. The last loaded or expanded playlist sits in a static field
 * that expand and save read. A cancel intent is caught in onStartCommand on the main thread, which
 * sets flags that the worker checks between steps.
 */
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
 * Background intent service to load, expand and save playlists.
 */
public class Audio467801_PlaylistManager extends IntentService
{

    /**
     * PACKAGE_NAME is both the SharedPreferences file name and the base of the action prefix.
     * EXTRA_PREFIX is a separate string, so extra keys do not share the action prefix.
     */
    private static final String PACKAGE_NAME = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager",
                                EXTRA_PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.";

    /**
     * Calling getPackagePrefix during static initialisation works because PACKAGE_NAME is a
     * compile-time constant. For example, ACTION_LOAD is PACKAGE_NAME followed by ".action.LOAD".
     */
    final static String ACTION_LOAD = getPackagePrefix() + "action.LOAD",
                        ACTION_EXPAND = getPackagePrefix() + "action.EXPAND",
                        ACTION_SAVE = getPackagePrefix() + "action.SAVE",
                        ACTION_CANCEL = getPackagePrefix() + "action.CANCEL",

                        BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED",
                        BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED",
                        BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED",
                        BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                        BROADCAST_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR",

                        EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
                        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
                        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
                        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
                        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
                        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
                        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
                        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Create an intent to load a playlist from a file.
     * @param context Application context.
     * @param filename Name of file to load.
     * @return Load intent.
     */
    final static Intent createLoadIntent(Context context, String filename)
    {
        // Uses an explicit component, so the intent is delivered only to this service.
        Intent intent = new Intent(Audio467801_PlaylistManager.ACTION_LOAD, null, context, Audio467801_PlaylistManager.class);
        intent.putExtra(Audio467801_PlaylistManager.EXTRA_FILENAME, filename);
        // A value of 0 skips the age test in loadPlaylist, which applies only when maxAge > 0.
        // Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(Audio467801_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
        return intent;
    }

    /**
     * Assigned in onCreate, so it is null until the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set to true only by a cancel intent and never reset in this class, so every later intent on
     * this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and each save, so a cancel always reaches the most recent file
     * operation.
     */
    private volatile Playlist.PlaylistFileLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a destroyed service instance within the process and is shared with
     * the static accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio467801_PlaylistManager()
    {
        super("Audio467801_PlaylistManager");
        // The initial status is kept in memory only; nothing is written to preferences until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks an active loader cancelled unless the status is SAVING, so a save in progress is
        // left to run.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // IntentService hands intents over one at a time on a single worker thread, so the
            // branches below never overlap.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistLifetimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day by default

                // A missing or empty filename is reported as ERROR_LOADING. When the filename is
                // null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistLifetimeMillis);
                    // Cancellation is checked after loading returns, so a playlist that loaded
                    // successfully is still discarded if a cancel arrived meanwhile. An expander
                    // left from an earlier expand on this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent intentLocal = new Intent();
                            intentLocal.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load, and before the broadcast, so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intentLocal.putExtra(EXTRA_FILENAME, filename);
                            intentLocal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentLocal);
                        }
                    }
                    else // no playlist found or playlist is stale
                    {
                        // EXTRA_STATUS carries the reason left by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent intentLocal = new Intent();
                        intentLocal.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                        intentLocal.putExtra(EXTRA_STATUS, status.name());
                        intentLocal.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentLocal);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) // needs a loaded playlist
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static field into a local, so a setCurrentPlaylist call made during
                // expansion cannot swap the base playlist.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null, filename = null;
                boolean saveAfterExpanding = false;
                if (basePlaylist != null)
                {
                    playlistId = basePlaylist.id;
                    final Resources res = getResources();
                    // Each id defaults to 0 when its extra is absent. All four must name
                    // string-array resources, because getStringArray cannot resolve id 0.
                    final int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                              res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                              res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                              res_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only if the flag is set and the filename is non-empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Returns early, so neither the expanded broadcast nor the error branch below
                    // runs a second time.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null && res != null)
                    {
                        // Stored in the field rather than a local, so onStartCommand and onDestroy
                        // can cancel it while tracks are being added.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null)
                        {
                            final String[] files = res.getStringArray(res_files),
                                           titles = res.getStringArray(res_titles),
                                           descriptions = res.getStringArray(res_descriptions),
                                           trackTypes = res.getStringArray(res_trackTypes);
                            // Copies the base playlist's metadata, so the expanded playlist keeps
                            // its display name, author and activity class.
                            expander.displayName = basePlaylist.displayName;
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.trackType = basePlaylist.trackType;
                            expander.activityClassName = basePlaylist.activityClassName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel takes precedence even when build returned a playlist.
                if (basePlaylist != null && expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist here; currentPlaylist becomes it
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        final Intent intentLocal = new Intent();
                        intentLocal.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // read getCurrentPlaylist see the expanded one.
                        currentPlaylist = expandedPlaylist;
                        intentLocal.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentLocal);
                    }
                    if (saveAfterExpanding)
                    {
                        // Runs on the same worker pass, so the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else // playlist wasn't expanded
                {
                    // Reached when there was no current playlist to expand, or when building
                    // produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this point; a null playlist or filename
                // is reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // The cancel intent still arrives here because onStartCommand passes it to super,
                // but its work is already done.
                ; // handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, final long maxAge)
    {
        loader = new Playlist.PlaylistFileLoader();
        Playlist basePlaylist = null;
        if (loader != null)
        {
            try
            {
                // The time is taken before opening, so time spent in open is not counted in the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = now - loader.lastModified;
                    // Example: maxAge is one day (86,400,000 ms) and the file was modified two
                    // days ago, so age is 172,800,000, which exceeds maxAge and returns STALE. A
                    // future timestamp gives a negative age and is also stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    basePlaylist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // This notification happens before onHandleIntent checks for cancellation, so
                    // it can occur even when the load is later reported as cancelled.
                    AudioService.onPlaylistLoaded(basePlaylist);
                }
                else
                {
                    // onHandleIntent reports a cancel as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Must come before the IOException clause because FileNotFoundException is a
                // subclass. The null return leads to a NOT_LOADED broadcast carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return basePlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A loader built from an existing playlist is used here for writing. onDestroy spares
            // it while the status is SAVING.
            loader = new Playlist.PlaylistFileLoader(playlist);
            if (loader != null)
            {
                try
                {
                    // The SAVED broadcast below is sent only if save returns without throwing.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    final Intent intentLocal = new Intent();
                    intentLocal.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
                    intentLocal.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentLocal);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent is delivered, so a cancel takes effect
        // while an earlier intent is still being handled on the worker.
        if (intent != null) if (ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError reads it. commit writes synchronously,
        // so getStatus in other components sees the new value on return.
        this.status = status;

        final SharedPreferences playlistManagerPrefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null)
        {
            final SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) // although filename will be null for expanding
    {
        final Intent intentLocal = new Intent();
        intentLocal.setAction(BROADCAST_PLAYLIST_ERROR);
        intentLocal.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers must call setStatus before broadcastError.
        intentLocal.putExtra(EXTRA_STATUS, status.name());
        // Only non-null values are added; a receiver checking for a missing extra gets null.
        if (filename != null) intentLocal.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intentLocal.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intentLocal);
    }

    /**
     * Also called while the action constants are being initialised.
     */
    public static String getPackagePrefix() { return PACKAGE_NAME + "."; }
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        final SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when the preferences or the key are absent. valueOf throws
        // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
        return (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS"))
                ? PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Replaces the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }
    /**
     * Reads the persisted status rather than an instance field, so it answers without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
