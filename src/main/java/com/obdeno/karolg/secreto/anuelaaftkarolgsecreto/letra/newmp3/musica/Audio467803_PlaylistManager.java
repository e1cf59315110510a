/*
 * An IntentService that loads, expands and saves one playlist, handling queued intents one at a
 * time on its worker thread and reporting each outcome as a local broadcast. Loading reads a file
 * through Playlist.PlaylistFileLoader, rejects it by age and keeps the result in a static field.
 * Expanding takes that stored playlist, builds a fuller one with Playlist.PlaylistExpander from
 * four string-array resources, stores it and may save it. Saving writes the stored playlist to a
 * file. Each step records a PlaylistStatus in a field and in shared preferences, where the static
 * helpers at the end read it; cancel intents are handled in onStartCommand by flagging the loader
 * and expander.
 */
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
 * This class loads playlists from disk and saves them back to disk.
 * It can also expand a partial playlist into a full playlist using array
 * resources of the application. When the loading/expanding/saving
 * operation is complete, it broadcasts a local intent with the result of the
 * operation.
 */

public class Audio467803_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so results are delivered only within the
     * app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy cancel it on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance; expand and save read it, and the
     * loaded and expanded broadcasts replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced by each load and each save, so a cancel targets whichever file operation ran last.
     */
    private volatile Playlist.PlaylistFileLoader loader;
    /**
     * Set by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status that setStatus also persists; broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio467803_PlaylistManager() {
        super("Audio467803_PlaylistManager");
    }

    /**
     * Action and broadcast names are built from this prefix; the EXTRA_ keys are spelled out in
     * full and do not use it.
     */
    public static String getPrefix() {
        return "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.";
    }

    public final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    public final static String ACTION_LOAD = getPrefix() + "action.LOAD";
    public final static String EXTRA_FILENAME = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME";
    //Reject the loaded playlist if it's too stale (considering current time).
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public final static String ACTION_SAVE = getPrefix() + "action.SAVE";

    public final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * Ignored when EXTRA_FILENAME is an empty string, in which case the expanded playlist is not
     * saved.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public final static String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String EXTRA_PLAYLIST_ID = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent with EXTRA_STATUS, which is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String EXTRA_STATUS = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.STATUS";

    public final static String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    public final static String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for failures and cancellations, with EXTRA_STATUS and whichever of filename and
     * playlist ID are known.
     */
    public final static String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Name of the shared-preferences file that setStatus writes and readStatus reads.
     */
    public final static String PLAYLIST_MANAGER = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager";

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio467803_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, since loadPlaylist compares ages only when the
        // maximum is positive.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Loads and expansions still in progress are cancelled;
        //saves are never cancelled.
        if (status != PlaylistStatus.SAVING) {
            // The loader is only marked CANCELLED, and only while it is loading or saving.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
            }
        }

        // Pending expansions are cancelled as well as running ones.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Persisted before reading starts, so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // 86,400,000 ms; used only when the intent has no max-age extra, so intents from
            // createLoadIntent, which sets 0, never use it.
            final long DEFAULT_AGE = 1000 * 60 * 60 * 24; //one day
            long maxAgeToKeep = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_AGE);

            // A missing or empty filename fails at once with ERROR_LOADING; the filename extra is
            // left out of the broadcast when null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // This local shadows the static field, which is set only in
            // broadcastPlaylistLoadedFromDisk after the cancel check below.
            Playlist loadedPlaylist = null;
            loadedPlaylist = loadPlaylist(filename, maxAgeToKeep);

            // A cancel overrides even a successful load: status CANCELLED_LOADING, and the
            // previously stored playlist stays in place.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result carries the reason loadPlaylist stored in status.
            if (loadedPlaylist != null) {
                broadcastPlaylistLoadedFromDisk(loadedPlaylist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist in the static field, so a load or setLoadedPlaylist
            // must come first; otherwise ERROR_EXPANDING is sent with no filename or ID.
            Playlist playlist = loadedPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept aside because playlist is reassigned below, while the error broadcasts still
            // need the original ID.
            String id = playlist.id;

            // A missing extra becomes 0, which names no resource.
            int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypes_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test; if the save flag is set, savePlaylist then fails
            // with ERROR_SAVING.
            boolean saveAfterExpanding =
                    "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Catches a cancel that arrived before the expander exists; later cancels are seen
            // through expander.isCancelled.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

                /* Return the Resources instance to access resources of this application */
            Resources res = null;
            if (playlist != null) {
                res = getResources();
            }
            String[] playlistFiles = null;
            if (res != null) {

                // A new expander per request, published in the volatile field so a cancel can
                // reach it.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                if (expander != null) {

                    playlistFiles = res.getStringArray(files_res);

                    String[] titles = null;
                    String[] descriptions = null;
                    String[] track_types = null;
                    titles = res.getStringArray(titles_res);
                    descriptions = res.getStringArray(descriptions_res);
                    track_types = res.getStringArray(trackTypes_res);

                    // Carries the stored playlist's other fields over to the expander before
                    // build.
                    expander.createdMillis = playlist.createdMillis;
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.metadata = playlist.metadata;
                    expander.activityClassName = playlist.activityClassName;

                    playlist = expander
                            .addTracks(playlistFiles, titles, descriptions, track_types)
                            .build();
                } else {
                    playlist = null;
                }

            } else {
                playlist = null;
            }

            // A cancel during track adding leaves the static playlist unchanged and reports
            // CANCELLED_EXPANDING with the saved ID.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Runs before broadcastPlaylistExpanded replaces the static loadedPlaylist with the
                // expanded playlist that it receives.
                AudioService.onPlaylistExpanded(playlist);

                // The static field now holds the expanded playlist, so a later ACTION_SAVE writes
                // this version.
                broadcastPlaylistExpanded(playlist);

                // The save reuses the request's filename; savePlaylist overwrites the persisted
                // EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds; with nothing loaded the result is
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));


        } else if (ACTION_CANCEL.equals(action)) {
            //cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // onDestroy follows and applies its own cancel rules to the loader and expander.
                stopSelf(); //we don't need to continue loading.
            }
        }

        // Passing every intent to super queues it for onHandleIntent, including cancel intents,
        // which do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Stores the playlist as the loaded one and broadcasts its filename and ID.
     */
    private void broadcastPlaylistLoadedFromDisk(Playlist playlist,
                                                 String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        // Each broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match it.
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before sending, so receivers that call getLoadedPlaylist get the new playlist.
        loadedPlaylist = playlist;

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the status loadPlaylist just set, e.g. STALE or NOT_FOUND.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        broadcaster.sendBroadcast(i);
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {

        //Save fails by the serializer throwing an exception, for I/O operations
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field makes cancels and onDestroy act on this save; onDestroy leaves it
        // alone while status is SAVING.
        loader = new Playlist.PlaylistFileLoader(playlist);

        if (loader == null) return;

        try {
            // On success the status becomes SAVED and the filename is broadcast; an IOException
            // here gives ERROR_SAVING and BROADCAST_ERROR instead.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /*
    * Stores the expanded playlist as the loaded one and broadcasts its ID.
    */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before sending, as with a load, so the expanded playlist replaces the loaded one
        // for all later requests.
        loadedPlaylist = playlist;

        if (playlist != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String id) {
        //Since we already use a variable for status, read from that.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcaster.sendBroadcast(i);
    }


    /**
     * The field is updated first; commit writes the preferences before returning, so readStatus in
     * another component sees the new value afterwards.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit(); //synchronously in this case
            }
        }
    }
    private Playlist loadPlaylist(String filename, long maxAgeToKeep) {
        // Stays null unless the file opens, is fresh enough and converts to a playlist.
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistFileLoader();
        if (loader == null)
            return loadedPlaylist;

        try {
            // Taken before opening, so the age is measured from when the read started.
            long readStart = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns null with ERROR_LOADING; onHandleIntent reports a cancel as
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }

            // With the one-day default, a file modified 25 hours before readStart gives 90,000,000
            // > 86,400,000 and is STALE; a modification time after readStart gives a negative age
            // and is also STALE.
            long millisSinceDateCreated = readStart - loader.lastModified;

            //A positive maximum age rejects playlists that are too old
            //or created in the future.
            if (maxAgeToKeep > 0 &&
                    (millisSinceDateCreated < 0 ||
                            millisSinceDateCreated > maxAgeToKeep)) {
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }

            // FRESH is set only after createPlaylist returns; an IOException from it leads to
            // ERROR_LOADING.
            loadedPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent checks for a cancel, so it can receive a
            // playlist that is then reported as cancelled and never stored.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException fnfe) {
            // Caught before IOException, its supertype, so a missing file is reported as NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has written a value; valueOf throws for a stored name that
     * is not a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result;
        result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            String statusAsString = settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusAsString);
        }
        return result;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, so during an expansion both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only during an expansion; it ends as EXPANDED, an error or a cancel status, or as a
     * save status when the result is saved.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
