package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * setupAdapter builds the adapter with this activity passed three times, so row clicks and row
 * context menus come back here as onItemClick and onCreateItemContextMenu. onCreate wires the
 * control bar buttons to onClick. The toolbar, analytics and parent-navigation hooks further down
 * are overrides of the base activity.
 */
public class Audio467786 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it with the key
     * "material", and the answer decides whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Set only by cacheConnection once it connects, and null otherwise. The context-menu download
     * and delete actions test for null and fall back to sending an intent to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed in onServiceConnected or setupAdapter once both the playlist and the service are
     * ready, and reset to -1 there so the track starts at most once per launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Set just before bindService is called, so it stays true between the request and the
     * connection callback. onStart checks it to avoid a second bind while the first is pending,
     * and onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Each run of the runnable flips the current-time label between visible and hidden, so the
     * time blinks while playback of this playlist is paused. The blinker is started from the
     * Paused state and from the connection and load paths. stopBlinker halts it and forces the
     * label visible again.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        // blinkVisible holds the state to apply on this run, not the current one.
                        // With the flag false the label is hidden and the flag becomes true, so
                        // the next run shows the label again.
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    private boolean blinkVisible = false;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, so a
     * finished or cancelled task is never reused.
     */
    private Audio467786.CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * On connect it takes the cache service from the binder's serviceReference and marks it bound.
     * It then calls setCurrent with "audio_cache.dat" and loadIfMissing with this activity's own
     * cache file. On disconnect it clears the bound flag and pendingRefresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder)iservice;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadIfMissing("Audio467786_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRefresh = null;
        }
    };
    private AudioCacheCallback pendingRefresh;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills
     * its sections, and onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * These fields hold the track-info dialog's content from the metadata lookup until the dialog
     * is prepared. They are saved to and restored from the instance state bundle, so the dialog
     * can be redrawn after recreation. A null or empty value hides the matching section.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is saved as
     * "GettingTrackInfo"; finding it on restore makes onCreate load the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. It is kept so that cancelling the progress dialog or destroying
     * the activity can cancel it with interruption.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose stats lookup returned nothing. onPrepareDialog skips the
     * network lookup for that same URI and shows the item without stats. The field is volatile so
     * a write made on another thread is seen by the main thread, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Tint for the main controls and for the title and time labels. applyThemeColors replaces it
     * with a color from the toolbar theme or the toolbar swatch's text color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the inactive shuffle and repeat indicators. applyThemeColors derives it from
     * accentColor as the toolbar theme's secondary text color.
     */
    private int defaultIconColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * On connect the service is taken from the binder and the control bar is redrawn. The blinker
     * starts if this playlist is paused in the service, and the two playlists are reconciled
     * before any auto-play. The icons are then set from the stored shuffle and repeat modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder)iservice;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // There are three cases. If the service has no playlist or an empty one, it is given
            // this one. If it holds the same playlist, this activity adopts the service's object.
            // If it holds a different non-empty playlist, that playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist plist = audioService.getPlaylist();
                if ((plist == null) || (plist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUseCache(false);
                } else if (playlist.isSameAs(plist)) {
                    // After this assignment the activity and the service refer to one Playlist
                    // object, so index and state changes made by the service show up in the list.
                    // The adapter is pointed at that object too.
                    playlist = plist;
                    audioService.playerType = 0;
                    audioService.setUseCache(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(plist);
                    }
                }
                // A requested auto-play track wins over needsRefresh, which otherwise starts track
                // 0. Both are cleared so the start happens only once. Example: with AutoPlayTrack
                // 4, playTrack is asked for index 4 as soon as the service connects, even if the
                // service was playing another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // The icons reflect the modes stored in preferences, not whatever the service's
            // playlist holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Moves the seek bar and time label to the service's position. It reposts itself after 1000 ms
     * only while the service reports playing, so pausing or stopping ends the chain, and
     * refreshPlayerUi starts it again. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * This activity's playlist. For expandable tracks it stays null until PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED arrives, which is why most handlers check it. onServiceConnected may
     * replace it with the service's object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. shareMenuVisible decides whether the share action stays
     * in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    protected LinearLayoutManager layoutManager;
    /**
     * Created during construction, so it posts to the main thread's looper. Metadata callbacks use
     * it to touch dialogs and fields on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * True when the tracks come through the playlist manager (load, expand, save) rather than
     * straight from resource arrays. It is saved in the instance state and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    int appNameResId = -1;
    /**
     * These two fields hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the
     * track index across the permission dialogs and system screens. A value of -1 in either means
     * no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing and is saved in
     * the instance state. Comparing it with the no_track string tells whether a real title is
     * already shown.
     */
    private String statusText;
    /**
     * When true, the first track is played once the playlist and the service are both ready.
     * onCreate clears it, and the auto-play paths clear it after use.
     */
    private boolean needsRefresh;
    private int displayRotation = -1;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner should be shown once the menu exists, because
     * expandPlaylist can run before onCreateOptionsMenu has set refreshMenuItem.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is on screen. It is saved so onPrepareDialog refills the
     * dialog after recreation, and the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;

    /**
     * Builds the share text for one item as the listening_to string around "title (artist, album,
     * year)", skipping missing parts, and appends the URI for URL items. Example: title "T", no
     * artist, album "B" and year "Y" give "T (B, Y)". Without a title the URI alone is used, and a
     * null item gives an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. Commas go only between parts that exist, so "T (A)" and "T (A, Y)"
                // are both possible but "T ()" is not.
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // URL items also carry their address, separated by one space. Example: "T (A)"
                // with URI "u" becomes "T (A) u".
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                // With no title the URI is used as is, without parentheses. An item with neither
                // title nor URI leaves the description empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        // The description is always wrapped in the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Entered from the context menu once canWriteSettings holds, and again from onActivityResult
     * after the write-settings screen. Both pending fields are set first, so every later callback
     * in the permission flow can finish the job.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The type (1 ringtone, 2 notification, 3 alarm) is also used as the permission request
        // code, so onRequestPermissionsResult can map the answer back to a sound type.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        // Without the permission, the request flow starts, and the
        // sound is set only later, from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation should be shown, a confirm dialog comes first,
            // and only its OK button asks for the permission, using pendingPermissionRequest as
            // the request code. Cancel, any other button or dismissing the dialog clears the
            // pending request, so nothing is set later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio467786.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, so the permission is requested at once. The pending
                // fields stay set until onRequestPermissionsResult reads and clears them.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // The permission is already held, so the sound is set now and the pending fields are
            // cleared. A type outside 1 to 3 sets nothing but still clears them.
            switch (type) {
                case 1: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved file "Audio467786_playlist.json",
     * passing maxAgeMillis as its maximum-age extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.action.LOAD",
                null, this, Audio467786_PlaylistManager.class);
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467786_playlist.json");
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and swaps the progress dialog for the info
     * dialog. The pending lookup is cleared at once. The dialog work is posted to the handler so
     * it runs on the main thread, whichever thread the lookup callback calls from.
     */
    private void showTrackInfo(AudioItem item, ShoutcastStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String status = "";
                            // ShoutcastStats.none() is compared by reference and treated like
                            // null. Without stats, only the item's own title and description are
                            // shown.
                            if ((stats != null) && (stats != ShoutcastStats.none())) {
                                String eol = System.getProperty("line.separator");
                                // With a current song title, the dialog title becomes the item
                                // title, a blank line, then the song. The status text lists online
                                // or offline (online when serverStatus is non-zero), current and
                                // unique listeners, peak listeners, maximum listeners and bitrate,
                                // each on its own line.
                                if (stats.getSongTitle().length() > 0) {
                                    infoTitle = item.title + eol + eol + stats.getSongTitle();
                                } else {
                                    infoTitle = item.title;
                                }
                                status = getString(stats.serverStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                                status = status + eol + getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) +
                                        eol + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                        eol + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                        eol + getString(R.string.metadata_bitrate, stats.bitrate);
                            } else {
                                infoTitle = item.title;
                            }
                            infoShoutcast = status;
                            // Streams carry no artist, album or year here, so onPrepareDialog
                            // hides those sections. The scroll offset restarts at the top.
                            infoArtist = "";
                            infoAlbum = "";
                            infoYear = "";
                            infoDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isDifferentFromLastBad(item.uri);
                        }
                    });
        }
    }

    /**
     * SHUFFLE tints the icon with accentColor and keeps its drawable. SEQUENTIAL and any other
     * mode restore the shuffle drawable and use defaultIconColor; the other-mode case tints
     * directly and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = defaultIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, then stores it
     * under "PLAYLIST_MODE". A toast appears only for a non-empty message; the options-menu path
     * passes null, so it shows none.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Switching to SHUFFLE reorders this playlist at once. Switching back to SEQUENTIAL
            // does not reorder anything here.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }
        if (plist != null) {
            plist.playlistMode = mode;
            // The service's list is reshuffled only when it does not already have this playlist's
            // order, so a list that matches is not shuffled a second time.
            if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((playlist == null) || !plist.hasSameShuffleOrder(playlist))) {
                plist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before
                // getShuffleMode is next called, for example from onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in defaultIconColor. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain one; both end up tinted with accentColor by the last
     * setColorFilter call. Any other value resets to the plain drawable and default color, then
     * returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = defaultIconColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to this playlist, redraws the indicator,
     * stores "REPEAT_MODE" in the mode preferences and toasts a non-empty message. The service is
     * updated even when its playlist is a different one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button constant. The cancel
     * listener covers back-press and outside-touch dismissal, which the click listener never sees.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown and the play button hidden only when playing is true and the
     * service holds this playlist; in every other case play is shown. Example: while the service
     * plays another playlist, this screen shows the play button. The buttons are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing == true) && (isPlayingCurrentPlaylist() == true);
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. A null URI gives false, so a
     * live stream without a URI goes straight to showTrackInfo without a lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Used when the app may not change system settings. After OK, the system write-settings screen
     * for this package opens with request code 50, and onActivityResult resumes
     * setRingtoneWithPermission with the stored type and index once canWriteSettings holds. Cancel
     * or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica"));
                                startActivityForResult(
                                        settingsIntent,
                                        50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Keeps the service's playlist in step with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a playlist that differs from this activity's one, the new
        // playlist is accepted only if it is the same playlist as the service's. Otherwise the
        // method returns and the service keeps its own. For the same playlist, the service's
        // current position is carried over before the swap.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item still equals the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first by equality and then by URI. Example: the service's index is -1 but it
                    // plays X, which sits at 5 in the new list, so the new list's index becomes 5.
                    // An index that is not valid in the new list is not applied.
                    int targetPosition = currentPlaylist.getCurrentIndex();
                    if ((targetPosition == -1) ||
                            !AudioItem.areSame(currentPlaylist.getItem(targetPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            targetPosition = newPlaylist.indexOf(currentItem);
                            if (targetPosition == -1) {
                                targetPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            targetPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(targetPosition)) {
                        newPlaylist.setCurrentIndex(targetPosition);
                    }
                }
                // Copying the service's playback state keeps the new list reporting playing,
                // paused or stopped as before the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is reached both when the service had no playlist and after re-targeting. In
            // either case the player type is set back to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages show nothing. The toast is created once with empty text and then
     * reused through setText, so successive messages replace each other.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the accent becomes the toolbar theme's text color, or keeps its previous value if
     * that theme cannot be resolved; any other value is used as the accent directly. The indicator
     * color is the theme's secondary text color derived from the accent, or the accent itself when
     * there is no toolbar theme. Play, pause, previous, next, the title and both time labels take
     * the accent, while shuffle and repeat take the indicator color. onCreate calls this with -1,
     * and onToolbarSwatchReady calls it with the swatch text color.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, theme);
                defaultColor = ThemeUtils.getTextColor(themedContext);
                accentColor = defaultColor;
            }
        } else {
            accentColor = defaultColor;
        }
        defaultIconColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, theme);
            defaultIconColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView)findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(accentColor);
        }
    }

    /**
     * Background pass over every playlist item that brings the cache service's records in line
     * with the files on disk and with the playback service's current track. doInBackground returns
     * whether anything changed. onPostExecute redraws the list only then, and only if the task was
     * not cancelled. The loops stop early once cancellation is requested.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio467786 activity;

        @Override
        protected final Object doInBackground(Object[] noargs) {
            boolean changed = false;
            Playlist plist = activity.playlist;
            if ((plist != null) && (activity.audioCacheService != null)) {
                // keepFiles comes from CachePreferences.isStorageAvailable and decides whether
                // saved files are kept. queueDownloads comes from isDownloadAllowed and decides
                // whether queued downloads are restarted.
                boolean keepFiles = CachePreferences.isStorageAvailable();
                boolean queueDownloads = CachePreferences.isDownloadAllowed();
                AudioItem currentItem = null;
                int i, count = 0;
                if (activity.audioService != null) {
                    // When the service holds a different playlist, items are compared with
                    // AudioItem.empty(), so no item counts as the current track.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // For a saved entry, the keep flag is cleared when external
                                // storage is not available, or when there is no file name, or when
                                // the file is no longer on disk.
                                if (cacheItem.downloaded) {
                                    if (!keepFiles ||
                                            (activity.audioCacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // An entry whose status is DOWNLOADED but which is not marked
                                    // downloaded is marked kept when its file exists and storage
                                    // is usable; otherwise its status is reset to NONE. Either way
                                    // the list is redrawn.
                                    if (keepFiles &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are restarted in the background only when
                                // external storage is writable, and never for live streams or for items
                                // that cannot be downloaded.
                                if (queueDownloads && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadQuietly(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current track of this playlist is out of date, so
                                    // it becomes STOPPED.
                                    if (!isCurrent || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise. This
                            // runs whether or not the item has a cache record.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved-file checks run, so no playing or
                    // paused marks are set or cleared.
                    count = activity.playlist.size();
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!keepFiles ||
                                            (activity.audioCacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            !new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepFiles &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(
                                                    activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task uses a raw AsyncTask result type, and
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                // Only a reported change triggers a full adapter refresh, so a pass that changed
                // nothing costs no redraw.
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones only, that the device has
     * telephony. Each failure shows a long toast naming the problem. When every check passes,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device whose phone type is PHONE_TYPE_NONE cannot take a ringtone, but
                        // notification and alarm sounds are still allowed there.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current in this playlist and takes the item from the adapter, so recyclerView
     * must already exist. The method then hands this playlist to the service with player type 0
     * and cache use off, and sends the play action with TRACK_INDEX. startService keeps the
     * service running on its own; if it is not bound yet, the same intent is used to bind,
     * otherwise the control bar is refreshed right away. An index the adapter cannot map to an
     * item changes only the playlist index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setUseCache(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes refreshPlayerUi treat the title as unset
                // and replace it with the service's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation through the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Before API 23 there is no separate grant, so the answer is true. From API 23 on it asks
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Assumes telephony when no TelephonyManager is available, and denies it only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Builds a playlist with this activity's id, the stored modes and automatic expansion, and
     * publishes it as the manager's current playlist. It then asks the manager to expand that
     * playlist from the four resource arrays and save the result to the JSON file. The refresh
     * spinner starts now and stops when PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467786_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio467786/playlist_895661_702461_467786";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist plist = builder.build();
        // The playlist is handed over through the manager's static setter before the intent is
        // sent. The intent itself carries only resource ids and file settings.
        Audio467786_PlaylistManager.setCurrentPlaylist(plist);
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467786_track_files);
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467786_track_titles);
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467786_track_descriptions);
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467786_track_types);
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467786_playlist.json");
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        updateRefreshProgress();
    }

    /**
     * Returns without doing anything when there is no list view. It creates the adapter on the
     * first call and otherwise swaps in the current playlist. It then scrolls to the row that
     * savePlaybackState stored as "listIndex", or to row 0 when none is stored.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        } else {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this,
                        playlist, R.layout.audio_list_row_audio467786);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play runs only when the service is stopped, or paused on a different playlist,
            // so playback that is running or paused on this playlist is not restarted. Example:
            // with AutoPlayTrack 2 and the service paused on this same playlist, nothing starts,
            // yet autoPlayTrack is still cleared.
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from the
     * activity-private file that getPreferences returns, which holds the scroll position and
     * playback state.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default. The playlist, the service and OFF are
     * consulted, in that order, only when no preferences are returned. An unknown stored name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The same lookup for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the playlist, the
     * service and SEQUENTIAL as the fallback order when no preferences are returned.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible.
     * When a playlist exists it also stores the playlist's playback state name and current index.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped. False while either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()))) {
            isPlayingCurrentPlaylist = true;
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * When the refresh item exists, the spinner action view is set now and nothing is remembered.
     * Otherwise startProgressWhenReady tells onCreateOptionsMenu to set the spinner later.
     */
    private void updateRefreshProgress() {
        boolean retainNewProgressState = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            retainNewProgressState = false;
        }
        startProgressWhenReady = retainNewProgressState;
    }

    /**
     * Clears the spinner and the deferred request together, so a later menu rebuild does not show
     * it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call, since onStop drops it. When the service is missing or
     * plays another playlist, everything resets to "0:00" and no_track, the blinker stops and the
     * list is redrawn. Otherwise the bar is enabled; once the service is prepared, the bar takes
     * the duration as its maximum, both times are shown, and the progress updater starts if the
     * service is playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when the view has not been
                    // found yet, nothing was set, or no_track is shown. Text set by a broadcast,
                    // such as an error message, therefore stays.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Moves made by the user seek the
                // service only while it plays this playlist, though the time label follows the
                // thumb either way. Moves made by the code are ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes this playlist through the manager's static setter and asks the manager to save it
     * to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.action.SAVE",
                null, this, Audio467786_PlaylistManager.class);
        intent.putExtra(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467786_playlist.json");
        Audio467786_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once the current-time view has been found, and forces it visible so stopping
     * mid-blink never leaves the time hidden.
     */
    private void stopBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the track index, which onContextItemSelected decodes. The
     * ringtone entry requires telephony. An invalid index adds no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant is now present and a
     * request is pending, the ringtone flow resumes; otherwise the pending request is dropped.
     * Other codes go only to the base class.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) &&
                            (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(
                                pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Previous and next drive the service while it
     * holds this playlist; otherwise they only move this playlist's current index and redraw the
     * list, without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service, with player type 0, and starts from
                    // the list's current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: a playlist whose current index is 3 starts at 3, and with no
                    // playlist the extra is 0. Pause and stop go to the service whatever playlist
                    // it holds.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(), null,
                                    this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(), null,
                                    this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * An item id of -1 goes straight to the base class; otherwise the id is the track index.
     * Groups 1 to 6 come from onCreateItemContextMenu, groups 11 to 19 are handled in the default
     * branch, and any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows the progress dialog. onPrepareDialog for id 3 then starts
            // the metadata lookup for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm all need the system write-settings grant first,
            // then the storage permission. Without the grant, the flow goes through
            // requestWriteSettingsPermission and resumes in onActivityResult.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }
            // Shares describeItem's text as plain text, or the listening_to string with the app
            // name when that text is empty. An error toast replaces the share when the item or the
            // playlist is missing.
            case 4: {
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String link = describeItem(audioItem);
                            if (link.length() == 0) {
                                link = getString(
                                        R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, link);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            default: {
                // Only playback actions are reported to analytics.
                boolean trackPlay = false;
                switch (groupId) {
                    // Download then play. A play intent carrying this index, player type 0, the
                    // playlist id, the manager prefix, an optional title and a PendingIntent that
                    // reloads the playlist is wrapped in a PendingIntent. That PendingIntent goes
                    // to the cache service directly when it is bound, or through a DOWNLOAD intent
                    // with AUTOPLAY true otherwise. Live streams and non-downloadable items are
                    // skipped.
                    case 11: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) &&
                                    (audioItem.isDownloadable()) &&
                                    !audioItem.type.isLiveStream()) {
                                // Two separate RequestCodeGenerator values are used, so the load
                                // PendingIntent and the play PendingIntent do not resolve to the
                                // same entry.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist plist = playlist;
                                String title = audioItem.title;
                                Intent autoPlay = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.audio.action.PLAY",
                                        null, this, AudioService.class);
                                autoPlay.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX", index);
                                autoPlay.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE", 0);
                                if (plist != null) {
                                    autoPlay.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_ID", plist.id);
                                }
                                autoPlay.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio467786_PlaylistManager.getPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    autoPlay.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio467786_PlaylistManager.createLoadIntent(
                                        this, "Audio467786_playlist.json");
                                autoPlay.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                        autoPlay, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY", true);
                                        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    trackPlay = true;
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Download without playing. The bound cache service downloads quietly, or else
                    // a DOWNLOAD intent with AUTOPLAY false is sent.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if ((audioItem != null) &&
                                    (audioItem.isDownloadable()) &&
                                    !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadQuietly(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    case 13: {
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Both groups play the row's track and set trackPlay.
                    case 14:
                    case 15: {
                        playTrack(index);
                        trackPlay = true;
                        break;
                    }
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the index is its current track, so the same entry on any other row does
                    // nothing.
                    case 16: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setUseCache(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setUseCache(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    // Restart from the beginning. The current track of this playlist is sought to
                    // 0 and its stored progress reset. For any other row only the stored progress
                    // is reset, which needs the cache service. The list is redrawn whenever
                    // something was reset.
                    case 18: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean shouldRefresh = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                audioService.playerType = 0;
                                audioService.setUseCache(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                shouldRefresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                shouldRefresh = true;
                            }
                            if (shouldRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached copy, directly when the cache service is bound or through
                    // a DELETE intent otherwise.
                    case 19: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                if (trackPlay) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            }
        }
    }

    /**
     * Wires the control bar, sets up the list, restores the dialog and title state, reads the
     * auto-play extra, and then picks where the playlist comes from. If the manager is not already
     * loading, expandable tracks are loaded through it and fixed tracks are built from resources
     * at once. If it is loading, the activity waits for the broadcast and shows the spinner when
     * the manager is expanding. Volume keys are tied to the music stream, and theme colors are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467786_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is a ViewStub inflated here with the music_controls layout. If inflation
        // yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout is expected to contain R.id.recycler. It is used without a null check here
        // and by many methods later.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean showingTrackInfoFlag = false;
        boolean gettingTrackInfoFlag = false;
        if (savedInstanceState != null) {
            // A restored pendingItem means a lookup was in progress. gettingTrackInfoFlag then
            // makes the playlist load below use a maximum age of 0.
            showingTrackInfoFlag = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfoFlag = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;
        // When the manager is already loading, for example after recreation, no second request is
        // sent from here.
        if (!Audio467786_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio467786_track_types,
                    R.array.Audio467786_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 ms while the track-info dialog is being restored, and
                // one day otherwise.
                loadPlaylist(
                        showingTrackInfoFlag || gettingTrackInfoFlag
                                ? 0L
                                : DateUtils.DAY_IN_MILLIS);
            } else {
                // Fixed tracks: the playlist is built synchronously from the four resource arrays
                // with the stored modes, and the adapter is set up immediately.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio467786/playlist_895661_702461_467786";
                builder = builder.fromResources(
                        this,
                        R.array.Audio467786_track_files,
                        R.array.Audio467786_track_titles,
                        R.array.Audio467786_track_descriptions,
                        R.array.Audio467786_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // While the manager is still loading, the expandable flags are computed only on a
            // fresh start; after recreation they were restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio467786_track_types,
                        R.array.Audio467786_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio467786_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        // The display rotation is recorded once per creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown during a
     * lookup; other ids go to the base class. Dialog 2 is created once and refilled by
     * onPrepareDialog on each showDialog. Its OK button or cancel clears showingTrackInfo, so it
     * is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int button) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog also cancels the running lookup
                                // and removes the dialog. With no lookup running, the cancel
                                // itself simply dismisses it.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. When sharing is visible, the share item is forced into the action
     * bar with its icon; otherwise it is removed. The refresh item is kept only when
     * needRefreshAction is set, and then it becomes a spinner if one was requested earlier;
     * otherwise it is removed and refreshMenuItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata lookup and drops the service reference before the base class is
     * destroyed, so late callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track scrolls only when the service holds this playlist and it has a current
     * index. Refresh first saves the scroll position and state, then re-expands. The repeat items
     * count as handled only when a playlist exists. The shuffle items set the mode and still pass
     * the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean processed = false;
        switch (itemId) {
            case R.id.goto_current_track: {
                if (isPlayingCurrentPlaylist() && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            // Share text comes from the service when it is prepared: its now-playing text (unless
            // that is no_track), plus the current item's URI for URL items. Otherwise it comes
            // from the playlist's current item through describeItem. If neither gives any text,
            // the listening_to string with the app name is used.
            case R.id.share: {
                String link = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        link = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl()) {
                        if (link.length() > 0) {
                            link = link + " ";
                        }
                        link = link + currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        link = describeItem(currentItem);
                    }
                }
                if (link.length() == 0) {
                    link = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, link);
                startActivity(intent);
                processed = true;
                break;
            }
        }
        if (!processed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (heading, divider line, text) is shown only when its field is
     * non-empty and hidden otherwise, and the title falls back to track_has_no_title. For dialog
     * 3, the lookup for pendingItem starts: live streams ask for online stats, and other items
     * read tags from an asset or a local file. Without a pending item the progress dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == 2) && showingTrackInfo && (infoView != null)) {
            TextView textView = (TextView)infoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((infoTitle != null) && (infoTitle.length() > 0)) {
                    textView.setText(infoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = infoView.findViewById(R.id.artist_heading);
            View line = infoView.findViewById(R.id.artist_line);
            textView = (TextView)infoView.findViewById(R.id.artist_text);
            if ((infoArtist != null) && (infoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = infoView.findViewById(R.id.album_heading);
            line = infoView.findViewById(R.id.album_line);
            textView = (TextView)infoView.findViewById(R.id.album_text);
            if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = infoView.findViewById(R.id.year_heading);
            line = infoView.findViewById(R.id.year_line);
            textView = (TextView)infoView.findViewById(R.id.year_text);
            if ((infoYear != null) && (infoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = infoView.findViewById(R.id.shoutcast_heading);
            line = infoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
            if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = infoView.findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            textView = (TextView)infoView.findViewById(R.id.description_text);
            if ((infoDescription != null) && (infoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting delays the scroll until after layout, when the restored offset
                        // can be applied to measured content.
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                }
                        );
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI last gave no stats is shown at once, without a lookup.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        DownloadHost.DownloadListener listener = new DownloadHost.DownloadListener() {
                            @Override
                            public final void onResult(ShoutcastStats stats) {
                                // A null or empty result records the URI in lastBadHtml, so the
                                // next request for that stream skips the network; the item is
                                // still shown without stats.
                                if ((stats == null) || (stats == ShoutcastStats.none())) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastStats.none());
                                } else {
                                    showTrackInfo(item, stats);
                                }
                            }
                        };
                        OnlineMetadataTask task = new OnlineMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastStats.none());
                    }
                } else {
                    pendingItem = item;
                    final String uri = item.uri;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public final void onMetadataLoaded(final TrackInfo info) {
                            // A null TrackInfo leaves every field null, and the title then falls
                            // back to the item's own title.
                            final String title = info == null ? null : info.title, artist = info == null ? null : info.artist, album = info == null ? null : info.album, year = info == null ? null : info.year;
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                infoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                                infoArtist = artist;
                                                infoAlbum = album;
                                                infoYear = year;
                                                infoShoutcast = "";
                                                infoDescription = item.description;
                                                infoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                );
                            }
                        }
                    };
                    // Asset items open a file descriptor inside the app's assets, prefixed by the
                    // playlist folder when one is set. Other items are read by path through
                    // LocalFileMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String path = uri;
                            if ((playlist != null) && (playlist.folder != null) &&
                                    !"".equals(playlist.folder)) {
                                // Example: folder "audio" and URI "a.mp3" give the asset path
                                // "audio/a.mp3".
                                path = playlist.folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the item is
                            // shown without extra tags, posted to the main thread like a normal
                            // result.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(item, ShoutcastStats.none());
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        LocalFileMetadataTask task = new LocalFileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {uri});
                    }
                }
            } else {
                // With nothing to look up, for example after restoring without a pending item, the
                // progress dialog is removed through the handler.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes: shuffle on unless SEQUENTIAL, and
     * repeat off unless ALL_TRACKS or ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode m = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (m == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode m = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (m) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes 1..3 are the sound types passed to requestPermissions by
            // setRingtoneWithPermission. The track index comes from pendingTrackIndex, which is
            // why it has to survive until this callback.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed to the base
        // class, so a stale index cannot be reused.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides the refresh. EXPANDED
     * re-expands, SAVED reloads with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio467786_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks to retain state across a configuration change; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is sampled from the
     * live view only while the dialog is shown; otherwise no scroll offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and player type 0 unless a bind is done or pending,
     * and registers the three local receivers once each. It then redraws the control bar, which
     * shows the no-track state until the connection callback refreshes it. LocalBroadcastManager
     * keeps these broadcasts inside the app.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.STATE_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.POSITION_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.TRACK_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, and cancels the cache task. It
     * unbinds and resets both bind flags so onStart binds again, unregisters every receiver, drops
     * cached views so they are found afresh, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio467786_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    private int toolbarColor;

    /**
     * A swatch of -1 leaves the control bar background unchanged. The text color, which may itself
     * be -1, is passed on so applyThemeColors can fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
     * playlist with the stored modes, reconcile it with the service, and rebuild the list and
     * icons. When the service held this playlist or none, they also give the service the new
     * object. LOADED additionally saves the playlist, refreshes the control bar and starts the
     * blinker when paused. NOT_LOADED falls back to expandPlaylist, and EXPANDED or an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Measured before the field is replaced, since afterwards the comparison would be
                // against the new object. A service with no playlist counts as playing this one.
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist plist = audioService.getPlaylist();
                    if ((plist == null) || plist.isSameAs(playlist)) {
                        isPlayingCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist savedPlaylist = Audio467786_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist plist = audioService.getPlaylist();
                    if ((plist == null) || plist.isSameAs(playlist)) {
                        isPlayingCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode shuffle = getShuffleMode();
                Playlist savedPlaylist = Audio467786_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467786.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist, so another screen's
     * playback never changes this control bar. STATE_CHANGED updates buttons, title and blinking,
     * then redraws the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets
     * the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.STATE");
                intent.getIntExtra(
                        "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button early and resets the position, with the
                    // title taken from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the position and buttons. A real title is blanked to an empty
                    // string, while no_track is left in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which also restarts the progress updater.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    }
                    // Paused shows the play button and blinks the time label until playback
                    // resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: with the service stopped and statusText
                // holding a title, a new non-empty text is replaced by "", matching the Stopped
                // handling.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
