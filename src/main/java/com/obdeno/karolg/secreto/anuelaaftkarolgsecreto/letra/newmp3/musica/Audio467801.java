/*
 * Shows a playlist of audio tracks with playback controls, and drives a separate playback service
 * by sending it start intents that carry an action and extras. The activity binds to that service
 * to read its state. It listens for local broadcasts about playback state, seek position,
 * now-playing text and errors, and uses them to update the seek bar, the time labels, the title
 * and the play/pause buttons. The playlist is either built directly from resource arrays or loaded
 * and expanded by the playlist manager service, whose result broadcasts replace the playlist and
 * merge it with the service's copy. Item context menus set a track as a system sound after
 * permission checks, share it, show track info fetched by background metadata tasks, or manage
 * cached downloads. Shuffle and repeat modes live in shared preferences and are reapplied to each
 * new playlist; onStart binds and registers receivers and onStop saves, unbinds and unregisters
 * them.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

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
 * Handles the control buttons through onClick and the playlist rows through the adapter callbacks,
 * which is why setupAdapter passes this activity to PlaylistAdapter in three of its parameters.
 */
public class Audio467801 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker =
            new AndromoActivity.ParentActivityChecker();
    private static boolean initialized = true;

    /**
     * -1 means not yet resolved. onCreate resolves it once through AppNameResolver, and the share
     * paths use it for the fallback "listening to" text when nothing else describes the track.
     */
    int appNameResId = -1;

    // Track info parameters.
    MetadataTask metadataTask;
    /**
     * isNewSource compares a stream uri with this value, and a live stream whose uri matches it is
     * not queried online again. The value survives rotation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched. If it is non-null in the restored state, a fetch
     * was running, and onCreate then counts track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The title, album, artist, year, stream and description texts are filled by fillTrackInfo,
     * displayed by onPrepareDialog, and saved and restored across configuration changes.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The vertical scroll offset of the track info dialog. It is reset to 0 for each newly shown
     * item and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open. The dialog's OK button and cancel listener clear
     * it, and onCreate reads it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    // Permission parameters.
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position waiting on a permission, together with permissionRequestCode (1
     * ringtone, 2 notification, 3 alarm). Both are -1 when nothing is pending, and they are always
     * set and cleared as a pair.
     */
    private int pendingTrackIndex = -1;

    // Playback parameters.
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected resets
     * serviceBound but keeps this reference. Most callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. When it is null, the download and delete menu actions send start
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * These receivers are non-null only between onStart and onStop. onStart creates and registers
     * each one only while its field is null, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheCallback cacheCallback;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * A track index taken from the launch intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected and setupAdapter first has both a service and a playlist
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected acts on. shareInActionBar decides whether the share action stays in
     * the toolbar or is removed from the menu.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * True when the track resources describe a playlist the manager must expand. It selects the
     * load/expand path in onCreate, and it makes onStop save the playlist and onRestart check the
     * manager's status.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and survives rotation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is created or when refresh was removed. startRefreshAnimation then
     * records the request in startProgressWhenReady instead of showing the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Cancelled and cleared in onStop so its background loop stops checking isCancelled early.
     */
    private Audio467801.CacheSyncTask cacheSyncTask;

    // Playlist parameters.
    protected RecyclerView recyclerView;
    /**
     * Restores the saved first visible row in setupAdapter, supplies it to saveListState, and
     * scrolls to the current track from the menu.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced whenever the manager broadcasts a loaded or expanded playlist. In
     * onServiceConnected it can become the very instance held by the service, so later index
     * changes are shared with playback.
     */
    private Playlist playlist;

    // Colors and theming.
    private int toolbarColor;
    /**
     * Tint for the main controls and time texts. applyThemeColor overwrites it once a theme or
     * toolbar text color is known.
     */
    private int mainColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColor derives it
     * from mainColor and the toolbar theme's secondary text color.
     */
    private int dimmedColor = -536870913;

    // UI parameters.
    private Toast toast = null;
    /**
     * The last text given to setTrackTitle, which may be the no_track string or an error message.
     * Several paths compare it with no_track before changing the title, and it is saved across
     * rotation.
     */
    private String statusText;
    /**
     * Cached lookup of the title view. onStop and playTrack reset it to null, and refreshPlayback
     * takes a null here as a cue to reload the now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again on every refreshPlayback and set to null in onStop. While it is null,
     * progressRunnable stops rescheduling itself.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound and bindRequested together prevent a second bindService call while a bind is
     * still pending. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * The visibility the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity. Dialog work from metadata callbacks is posted
     * through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Connection to the audio playback service.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceReference, and the code below
            // still checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI with the current playback state.
            refreshPlayback();
            isCacheConfigurable();

            // Blink the time indicator if playback of this playlist is paused.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused service playing this playlist resumes blinking after the reconnect.
                startBlink();
            }

            // Initialize the playlist if it is defined.
            if (playlist != null && audioService != null) {
                // There are three cases. If the service holds a non-empty playlist that isSameAs
                // this one, its instance is adopted. If it holds a different non-empty playlist,
                // the service is left alone so that playlist keeps playing. If it holds none or an
                // empty one, this playlist is handed over.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same as this one.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // The same object is now shared, so current-index and state changes made
                        // here are seen by the service and the reverse.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        // isAudioCacheEnabled always returns false, so the service is told not to
                        // use the cache.
                        audioService.setUseCache(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Only reached when the service has no playlist or an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUseCache(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // If there is a request for an auto-play track, start it playing now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // Clear the requests so they will not play again later.
                    autoPlayTrack = -1;
                    // Clears the play-first request as well, so one launch starts at most one
                    // track.
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // If there is a request to play the first track, start it playing now.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Runs even when there is no playlist yet, so the indicators show the saved modes
            // right after binding.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache index is loaded first, then this activity's own cache file is made
            // current on the same service.
            cacheService.loadIfMissing("audio_cache.dat");
            cacheService.setCurrent("Audio467801_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheCallback releases the callback tied to the lost service.
            cacheBound = false;
            cacheCallback = null;
            isAudioCacheEnabled();
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick shows the time view if blinkVisible is set and hides it otherwise, then flips
        // the flag. For example, starting from false the views go hidden, visible, hidden, and so
        // on. BlinkController decides when the ticks run.
        @Override
        public void run() {
            // Until the time view has been looked up, ticks change nothing, not even the flag.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek slider and time display once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Reposts itself every 1000 ms through the seek bar for as long as the service reports
        // playing. The loop ends when playback stops, when the service is gone, or once onStop has
        // cleared seekBar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isCacheConfigurable();
            }
        }
    };

    /**
     * The static constant methods below act as fixed settings. isAudioCacheEnabled is the one
     * whose result is used, as the argument to setUseCache.
     */
    private static boolean isCacheConfigurable() {
        return false;
    }

    private static boolean isCacheNotificationVisible() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    // Activity configuration.
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a resource array rather than code.
        return (getResources().getStringArray(
                R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio467801_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receive notifications from audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every message is dropped unless this activity's playlist is the one loaded in the
         * service, so broadcasts about another playlist never touch this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If current playlist is not playing, ignore this message.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The STATE extra must hold a PlaybackState constant name, because valueOf is applied
            // to it directly.
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI and state.
                String playbackStateStr = intent.getStringExtra(
                        "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.STATE");
                intent.getIntExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackStateStr)) {
                    // Preparing is shown like playing: the pause button is visible, blinking
                    // stops, the position resets to "0:00" and the title is taken from the
                    // service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Stop blinking the time indicator.
                        stopBlink();

                        // Reset seek slider and time display.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // After a stop the title is blanked, unless it already shows the no_track
                    // text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // Stop blinking the time indicator.
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayback also restarts the once-a-second progress loop, because the
                    // service is now playing.
                    case Playing:
                        isCacheNotificationVisible();

                        // Update the seek slider and time display.
                        refreshPlayback();

                        // Update the Play and Pause buttons.
                        updatePlayPauseButtons(true);

                        // Stop blinking the time indicator.
                        stopBlink();

                        break;

                    // Pause leaves the position as it is; only the buttons change and the time
                    // starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Update the playlist with the current playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws the rows so each one reflects the new playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing, and the same value drives
                // both the bar and the label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.SEEK_POSITION", 0);

                    // Update the seek slider.
                    seekBar.setProgress(seekPosition);

                    // Update current time.
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    isCacheConfigurable();
                }
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                // Update the displayed text to reflect the current track.
                String nowPlayingText = intent.getStringExtra(
                        "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A new text that arrives while the
                // service is stopped is blanked instead, unless the title currently shows
                // no_track, which matches the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and also becomes statusText, so it survives
                // rotation.
                String errorMessage = intent.getStringExtra(
                        "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expand, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // restartIfPlaying is computed before the playlist is replaced, because it compares
            // the service's playlist with the old one.
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it has none or is using this one.
                boolean restartIfPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes are read before the swap, and the saved preferences then
                // override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

                // Replace the playlist with the updated version.
                Playlist newPlaylist = Audio467801_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist and the UI untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Merge the state of the service's playlist into the new one.
                    mergePlaylist(playlist);

                    // Create the adapter with the new audio files.
                    setupAdapter();

                    // Update the indicators for shuffle and repeat.
                    updateModeIndicators();

                    // Store the playlist for use later.
                    savePlaylistOnStop();

                    // Only when the service had no playlist or was using this one. Otherwise
                    // another playlist keeps playing untouched.
                    if (restartIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCacheNotificationVisible();

                    //  Update the play/pause UI.
                    refreshPlayback();
                    isCacheConfigurable();

                    // If playback was paused, blink the time indicator.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isAudioCacheEnabled();
                }
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or missing saved copy falls back to building the playlist from its
                // sources, which also starts the spinner and saves the result.
                expandPlaylist();
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist only if it has none or is using this one.
                boolean restartIfPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

                // Replace the playlist with the updated version.
                Playlist newPlaylist = Audio467801_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the saved repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Merge the state of the service's playlist into the new one.
                    mergePlaylist(playlist);

                    // Create the adapter with the new audio files.
                    setupAdapter();

                    // Update the indicators for shuffle and repeat.
                    updateModeIndicators();

                    if (restartIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isAudioCacheEnabled();
                }

                //  Stop the animation.
                stopRefreshAnimation();
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action.
            } else if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf. Only ERROR_EXPANDING
                // has an effect, stopping the spinner that expandPlaylist started.
                String statusStr = intent.getStringExtra(
                        "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Stop the animation.
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
            isAudioCacheEnabled();
        }
    }

    // Play or pause the current audio.
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Play, pause and stop go to the service as start
        // intents. Previous and next go to the service only when this playlist is the one loaded
        // there, and otherwise just move the local current index.
        Intent intent;

        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service first, which replaces whatever it was playing,
        // then plays the playlist's current index, or index 0 when there is no playlist.
        if (id == R.id.play) {
            // Play the current track of this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int currentTrackIndex = 0;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX",
                        currentTrackIndex);
                intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // If the audio is playing, pause the audio playback.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying also guarantees that audioService is non-null here.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // This is not the playlist that is currently playing, so don't use the service.
                if (playlist != null) {
                    // The index moves locally and the list redraws; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // This is not the playlist that is currently playing, so don't use the service.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode between OFF, ONE_TRACK and ALL_TRACKS.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Each tap moves one step, for example ONE_TRACK to ALL_TRACKS, and ALL_TRACKS wraps
            // back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Add context menus for the items.
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id encodes the playlist position. onContextItemSelected decodes the
        // same pair.
        if (playlist == null) {
            return;
        }
        // Positions outside the playlist produce no menu entries at all.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);

        // Set the title for the menu.
        if (audioItem != null) {
            // Track info is offered only when the item exists; a missing item falls back to a
            // generic header.
            contextMenu.setHeaderTitle(audioItem.title);

            // Add the track info option.
            contextMenu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add the set ringtone option if desired.
        if (ringtoneEnabled && hasTelephony()) {
            // Ringtone is offered only on devices with telephony, which matches the refusal in
            // setSound.
            contextMenu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        // Add the set notification sound option if desired.
        if (notificationEnabled) {
            contextMenu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        // Add the set alarm sound option if desired.
        if (alarmEnabled) {
            contextMenu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        // Add the share option.
        if (shareEnabled) {
            contextMenu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    // Respond to context menu choices.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. -1 means the item is
        // not one of this activity's entries.
        int menuItemID = item.getItemId();
        // Dispatches on the group id set when the menu was built. The group ids 11 to 19 cover
        // download, cancel, pause, stop, restart and delete actions.
        Intent intent = null;
        PendingIntent pendingIntent;

        if (menuItemID == -1) {
            return (super.onContextItemSelected(item));
        }

        switch (item.getGroupId()) {
            // The write settings check comes before the storage permission check.
            // requestWriteSettings stores the pending request so that onActivityResult can resume
            // it.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, menuItemID);
                    } else {
                        requestWriteSettings(1, menuItemID);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, menuItemID);
                    } else {
                        requestWriteSettings(2, menuItemID);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, menuItemID);
                    } else {
                        requestWriteSettings(3, menuItemID);
                    }
                }
                break;
            // The share text comes from describeItem, or falls back to "listening to" plus the app
            // name. A missing item or playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemID);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog for dialog 3 then
            // starts the metadata task for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemID);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play is allowed only for downloadable items that are not live streams.
            // The play intent is wrapped in a PendingIntent and handed to the cache service, which
            // can start playback once the file is cached.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemID);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // so the play and load PendingIntents remain distinct.
                        int playRequestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String titleStr = audioItem.title;

                        // Intent that plays the track once it has been downloaded.
                        Intent playIntent = new Intent(
                                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX",
                                menuItemID);
                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio467801_PlaylistManager.getPackagePrefix());
                        if (titleStr != null && !titleStr.isEmpty()) {
                            playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TITLE",
                                    titleStr);
                        }

                        // Intent that loads the playlist before playing.
                        Intent loadIntent = Audio467801_PlaylistManager.createLoadIntent(this,
                                "Audio467801_playlist.json");
                        // The load intent rides inside the play intent, so playback can reload
                        // this playlist from its saved file first.
                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        // With no PendingIntent there is nothing to hand to the cache, so the
                        // action stops after the toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return (true);
                        }
                        // The bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD start intent with AUTOPLAY set.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Downloads without playing afterwards, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemID);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadQuietly(audioItem.uri);
                        } else {
                            intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemID);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(menuItemID);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the chosen row is the current track of the playlist loaded in the
            // service.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(menuItemID)) {
                        audioService.playerType = 0;
                        audioService.setUseCache(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(menuItemID)) {
                        audioService.playerType = 0;
                        audioService.setUseCache(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // The current track is sought to 0 and its cached progress reset. Any other track only
            // has its cached progress reset, which requires the bound cache service, and the list
            // redraws only if something changed.
            case 18:
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(menuItemID)) {

                        audioService.playerType = 0;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemID), 0);
                        }
                        modified = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemID), 0);
                            modified = true;
                        }
                    }

                    if (modified) {
                        // Update the playlist with the current playback state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE start intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemID);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return (super.onContextItemSelected(item));
        }

        return (true);
    }

    // Play the requested track.
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write settings screen.
        if (requestCode == 50) {
            // The result is read from canWriteSettings, not from resultCode.
            if (canWriteSettings()) {
                // Resuming goes through setSoundWithPermission, so the storage permission is still
                // checked after write settings were granted.
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the permission the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Do any default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Set up the UI and load or build the playlist.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then chooses how the playlist
        // arrives. A non-expandable playlist is built here; an expandable one is requested from
        // the manager and arrives later by broadcast.
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all service and manager messages; receivers are registered
        // in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio467801_activity_title);

        // The controls layout is inflated into a ViewStub, so the button lookups below only
        // succeed after inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameResId(this);
        }

        // Restore the saved state.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info counts as being restored if the dialog was open or a fetch was in
            // progress.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown immediately, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // See if an index for an auto-play track has been supplied.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio467801_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio467801_track_types,
                    R.array.Audio467801_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a cached playlist up to a day old unless track info is being restored.
                long maxAgeMillisecs = (!showingTrackInfo &&
                        !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                // The maximum age is normally DateUtils.DAY_IN_MILLIS (86,400,000 ms). It is 0
                // when the track info dialog is open or being restored.
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the saved modes applied, without involving the manager.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same playlist id.
                playlistBuilder.playlistId = "Audio467801/playlist_895661_702461_467801";
                Playlist.PlaylistBuilder sourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio467801_track_files,
                        R.array.Audio467801_track_titles,
                        R.array.Audio467801_track_descriptions,
                        R.array.Audio467801_track_types);
                sourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourceBuilder.playlistMode = getSavedShuffleMode();
                sourceBuilder.repeatMode = getSavedRepeatMode();
                sourceBuilder.activityClassName = getClass().getName();
                playlist = sourceBuilder.build();

                // Create the adapter with the new audio files.
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out from the resources; after
            // rotation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio467801_track_types,
                        R.array.Audio467801_track_files);
            }

            // Show refresh activity indicator if needed.
            if (Audio467801_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume controls to control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Sends a LOAD request with the playlist file name and the maximum age. The manager answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent managerIntent;

        managerIntent = new Intent(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.action.LOAD",
                null, this, Audio467801_PlaylistManager.class);
        managerIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467801_playlist.json");
        managerIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(managerIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                /*  Cancel getting track info if the user cancels the progress
                 *  dialog. */
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the running fetch and removes dialog 3, so the next
                        // showDialog(3) creates a fresh dialog and onPrepareDialog starts a new
                        // task.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (dialog);
    }

    // Create the action bar options.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retValue;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon, or removed from the menu entirely.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only if the playlist can be refreshed.
        if (needRefreshAction) {
            // With the item now available, a spinner requested earlier through
            // startProgressWhenReady is shown.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        retValue = super.onCreateOptionsMenu(inflater, menu, false);

        return (retValue);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Respond to the action bar's items.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String title;
        // Any item left unprocessed is passed on to the base class handler.
        boolean itemProcessed = true;

        switch (item.getItemId()) {
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemProcessed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemProcessed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemProcessed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                itemProcessed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                itemProcessed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // isCurrentPlaylistPlaying guarantees that playlist is non-null before its index
                // is read.
                if (isCurrentPlaylistPlaying() && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // The list position is saved first, so setupAdapter can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // A prepared service gives listening_to with its now-playing text, and a URL item adds
            // a space and its uri, for example "Song" plus " " plus the uri. Otherwise the local
            // current item is described, and the app name is the last fallback.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeItem(audioItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:
                itemProcessed = false;
                break;
        }

        if (!itemProcessed) {
            return (super.onOptionsItemSelected(item));
        }

        return (true);
    }

    // Prepare the options menu for view.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checkmarks come from the saved preferences, not from the playlist object.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                // Set the checkmark on the appropriate shuffle menu option.
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
                int shuffleModeId;
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItemCheck = submenu.findItem(shuffleModeId);
                if (shuffleMenuItemCheck != null) {
                    shuffleMenuItemCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                // Set the checkmark on the appropriate repeat menu option.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItemCheck = submenu.findItem(repeatModeId);
                if (repeatMenuItemCheck != null) {
                    repeatMenuItemCheck.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onPause() {
        // Saves the first visible row and the playback state whenever the activity leaves the
        // foreground.
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the context menu group id passed on by setSoundWithPermission;
        // for example, 2 granted sets a notification sound. The pending pair is cleared in every
        // case, including denial and unknown codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are checked. An EXPANDED status reruns the expand. A SAVED status
     * loads the saved playlist if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist can be expanded, see if a new playlist is available.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus =
                    Audio467801_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every value written here is read back under the same key in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise onCreate restores 0
        // by default.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the player and create a connection to it.
        if (!serviceBound && !bindRequested) {
            // Binding with BIND_AUTO_CREATE creates the service if needed. bindRequested is set
            // first, so a repeated onStart before the connection arrives does not bind again.
            Intent intent = new Intent(
                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE", 0);

            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive messages.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register to receive messages.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date before the service connection, or any broadcast, arrives.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        // Releases everything acquired in onStart, so each start and stop pair leaves no receiver
        // registered and no binding held.
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio467801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistOnStop();
        }

        // If a task was running, stop it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request was made, then clears both flags so onStart can
        // bind again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progress loop at its next tick, and clearing titleView makes
        // the next refreshPlayback reload the title.
        titleView = null;
        seekBar = null;

        // The spinner and any pending spinner request are both dropped.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the references to the item and service dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch equal to 0xffffffff leaves the controls background unchanged; any other color
        // becomes toolbarColor and the controls background.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is passed on as the main color. A textColor of -1 is the same value as
        // the sentinel, so applyThemeColor resolves the color from the theme instead.
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows track_has_no_title.
                        titleTextView.setText((trackTitle == null || trackTitle.length() <= 0 ?
                                getString(R.string.track_has_no_title) : trackTitle));
                    }

                    // Each section's heading, divider and text are shown together or hidden
                    // together. fillTrackInfo leaves artist, album and year as empty strings, so
                    // those three sections are hidden after it runs.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the dialog.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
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
                }
                break;
            case 3:
                // Start a task that gets the track info for the selected item.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        trackInfoItem = audioItem;
                        Audio467801_TrackInfoLoadedCallback fileCallback = new Audio467801_TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                            metadataTask = assetTask;
                            try {
                                String fileName = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3";
                                // a null or empty folder gives "a.mp3".
                                String path = folderName != null && !"".equals(folderName) ?
                                        folderName + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task state is cleared
                                // before posting, so a later request starts fresh.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;

                                // Show what is known about the track.
                                if (handler != null) {
                                    handler.post(new Audio467801_ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            LocalFileMetadataTask fileTask = new LocalFileMetadataTask(fileCallback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    } else {
                        // Only query the stream if it is not the source that failed last time.
                        if (isNewSource(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            Audio467801_TrackInfoDownloadListener onlineCallback = new Audio467801_TrackInfoDownloadListener(this, audioItem);
                            OnlineMetadataTask onlineTask = new OnlineMetadataTask(onlineCallback);
                            metadataTask = onlineTask;
                            onlineTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastStats.none());
                        }
                    }
                } else {
                    // With no item to query, an error runnable is posted on the handler instead.
                    if (handler != null) {
                        handler.post(new Audio467801_UnableToGetTrackInfoRunnable(this));
                    }
                }

                break;
        }
    }

    // Get and display the current playlist.
    private void setupAdapter() {
        // Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
        // saved "listIndex" row. A pending auto-play request runs only if the service is stopped,
        // or is paused on a different playlist. For example, with another playlist playing, the
        // request is dropped and cleared.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio467801);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the existing adapter.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Start the list at the last position the user was viewing.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If there is a request for a track, start it playing now.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // currentLoaded tells whether the service already holds this playlist, so a pause
                // on this playlist is left alone.
                boolean currentLoaded = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !currentLoaded)) {
                    playTrack(autoPlayTrack);
                }
                // Clear the requests so there will not be an invalid request later.
                autoPlayTrack = -1;
            } else {
                // If there is a request to play the first track, start it playing now.
                if (autoPlayFirst) {
                    boolean currentLoaded = (playlist.isSameAs(audioService.getPlaylist()));
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !currentLoaded)) {
                        playTrack(0);
                    }
                } else {
                    // No play-first request, so there is nothing to clear.
                    return;
                }
            }
            autoPlayFirst = false;
        }
    }

    // Play the specified track.
    private void playTrack(int trackIndex) {
        // The index is set before the service is told to play, so the shared or handed-over
        // playlist points at the chosen track. The item is looked up through the adapter; with no
        // adapter nothing plays, though the index has already changed.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null ?
                playlistAdapter.getItem(trackIndex) : null);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                // Cache use is switched off for every play started from this screen.
                audioService.setUseCache(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);

                // Bind the service if needed, otherwise update the UI now.
                titleView = null;
                // When not bound, the play intent is also used to bind, and the connection
                // callback refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayback();
                }
            }
        }
    }

    // Show the progress indicator on the refresh item, or once the item exists.
    private void startRefreshAnimation() {
        // If the menu does not exist yet, for example during onCreate, the request is stored in
        // startProgressWhenReady and onCreateOptionsMenu calls this again once refreshItem exists,
        // which clears the flag.
        boolean pendingAction = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        } else {
            pendingAction = true;
        }
        startProgressWhenReady = pendingAction;
    }

    // Remove the progress indicator from the refresh item.
    private void stopRefreshAnimation() {
        // Also cancels a spinner request that has not been applied yet.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    // Update the UI with the current playback information.
    private void refreshPlayback() {
        // With no service, or another playlist loaded in it, the bar is disabled and the controls
        // reset to "0:00", "0:00" and no_track. Otherwise the bar tracks the prepared track, the
        // progress loop restarts while playing, and a new seek listener is installed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking the time indicator.
                stopBlink();

                // Refresh the playlist since it is not being updated otherwise.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // An unprepared track has no duration yet, so only the progress is reset.
            if (audioService.isPrepared()) {
                // Set the seek range to the track duration.
                seekBar.setMax(audioService.getDuration());

                // Update the track title text.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String titleText = audioService.getNowPlayingText();
                    setTrackTitle(titleText);
                }

                // Get the seek time and update the seek control.
                int seekTime = audioService.getCurrentPosition();
                String formattedTime;
                if (seekTime != -1) {
                    seekBar.setProgress(seekTime);
                    formattedTime = TimeFormatter.format(seekTime);
                } else {
                    seekBar.setProgress(0);
                    formattedTime = "0:00";
                }
                setCurrentTime(formattedTime);

                // Update the total time.
                int totalTime = audioService.getDuration();
                // A duration of -1 shows "0:00".
                setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                // If audio is playing, keep updating the seek slider and time indicator.
                if (audioService.isPlaying()) {
                    // Starts the once-a-second loop in progressRunnable.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Set up a listener that will run when the user changes the seek position.
            SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int seekTime,
                                              boolean fromUser) {

                    // If the user triggered this change, seek and update the time display.
                    if (fromUser && (audioService != null)) {
                        // The fromUser check keeps the progress updates from progressRunnable and
                        // the broadcasts from causing seeks. Seeking happens only when this
                        // playlist is loaded in the service.
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(seekTime);
                        }
                        setCurrentTime(TimeFormatter.format(seekTime));
                    }
                }
            };
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            // Update the play/pause button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Save the playlist so it can be retrieved when the activity restarts.
    private void savePlaylistOnStop() {
        // The playlist itself is handed over through
        // Audio467801_PlaylistManager.setCurrentPlaylist before the intent is sent; the intent
        // carries only the file name.
        Intent managerIntent = new Intent(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.action.SAVE",
                null, this, Audio467801_PlaylistManager.class);
        managerIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467801_playlist.json");
        Audio467801_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    // Ask the playlist manager to expand the playlist from its sources.
    private void expandPlaylist() {
        // A builder without sources is given the same id and the saved modes, and it becomes the
        // manager's current playlist. The intent passes the resource ids to expand from.
        // SAVE_AFTER_EXPANDING makes the manager save the result, and the spinner runs until an
        // expanded or expand-error broadcast, or onStop.
        Intent intent = new Intent(
                "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467801.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467801_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio467801/playlist_895661_702461_467801";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio467801_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467801_track_files);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467801_track_titles);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467801_track_descriptions);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467801_track_types);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467801_playlist.json");
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    // Carry the service's current track and state over to the given playlist.
    private void mergePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches the current one, only its playback state is copied. If
        // it is neither matching nor the same playlist, the method returns early and the service
        // keeps its own playlist. Otherwise the current track is located in the new playlist. In
        // every case that does not return early, the new playlist is finally handed to the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the currently playing item in the new playlist.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it still points at the item actually
                    // playing. For example, if index 3 now holds a different item, the new
                    // playlist is searched by item, then by uri. If both searches give -1, the
                    // index is left unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state, so the rows show it correctly after the
                // swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    // Build the "listening to" text for an item.
    private String describeItem(AudioItem item) {
        // Builds the text placed in listening_to. For example, a title "T" with album "A", artist
        // "R" and year "Y" gives "T (A, R, Y)"; artist and year give "T (R, Y)"; year alone gives
        // "T (Y)"; none of them gives "T".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // URL items add a space and the uri after the title.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri is used, and with neither the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Set a sound once the storage permission is available, requesting it if needed.
    private void setSoundWithPermission(int requestCode, int position) {
        // The pending pair is stored before any branch, so the rationale dialog and
        // onRequestPermissionsResult can find it. With the permission already granted, the sound
        // is set at once and the pair is cleared.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Uses the stored field as the request code, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(Audio467801.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionRequestCode);
                                } else {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the menu group to a sound type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM.
        switch (requestCode) {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Ask the user to allow the app to modify system settings.
    private void requestWriteSettings(int requestCode, int position) {
        // Keeps the pending pair and asks the user. OK opens the system write settings screen for
        // this package with request code 50, which onActivityResult handles; any other choice
        // clears the pair.
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse(
                                    "package:com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica"));
                            startActivityForResult(intent, 50);
                        } else {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by BUTTON_POSITIVE;
     * dismissing the dialog any other way reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Set the item at the given position as ringtone (1), notification (2) or alarm (4) sound.
    private void setSound(int position, int soundType) {
        // Requires mounted external storage and a valid position. Live streams are refused. A
        // ringtone is also refused on devices without telephony. The work is done by
        // SetRingtoneService with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three sound types used by setSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    // Fill in the track info fields for the dialog.
    private void fillTrackInfo(AudioItem item, ShoutcastStats stats) {
        // Artist, album and year are always reset to empty here, so only title, stream stats and
        // description show. Stats count only when non-null and not ShoutcastStats.none(). A song
        // title is added after two line separators, and serverStatus 0 reads as offline.
        String shoutcastText;
        if (stats != null && stats != ShoutcastStats.none()) {
            // For example, with item title "Radio" and song title "Song", the dialog title becomes
            // "Radio", two line separators, then "Song". The stream text has five lines: status,
            // current and unique listeners, peak, maximum and bitrate.
            String separator = System.getProperty("line.separator");
            trackTitle = stats.getSongTitle().length() > 0 ?
                    item.title + separator + separator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.serverStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // Show the track info dialog for an item.
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        // The task references are cleared immediately. The dialog work is posted to the handler:
        // remove the progress dialog, fill the fields, reset the scroll and show dialog 2.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(item.uri);
                }
            });
        }
    }

    private boolean isNewSource(String uri) {
        // A null uri is never a new source.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs the bound cache service and a non-empty file name, then checks that a file exists
        // at the path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current drawable and uses the main color; SEQUENTIAL restores the
            // shuffle icon and dims it.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimmedColor;
                    break;
                case SHUFFLE:
                    color = mainColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to this playlist and to the service's copy. The service's copy is
     * shuffled only when hasSameShuffleOrder reports that it does not share order with this playlist.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles the local playlist every time, even if it was
                // already shuffled.
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.hasSameShuffleOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode name is committed synchronously, and getSavedShuffleMode reads it back
                // from the same file.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Only the button path passes a message; the menu path passes null, so it shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, dimmed for OFF and in the main color for ALL_TRACKS.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimmedColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mainColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    color = mainColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to both the service and the local playlist, then to the indicator and the
        // preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        // The indicators follow the saved preferences, not the playlist objects.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so each call updates the same toast's text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and this playlist is the one loaded in the service;
        // otherwise play shows. Exactly one of the two buttons is visible once both exist.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Apply the main color, or the toolbar theme's text color when -1, to the controls.
    private void applyThemeColor(int color) {
        // -1 means resolve the color from the toolbar theme's text color, and if no toolbar theme
        // resolves, mainColor stays as it was. Because -1 also equals 0xffffffff, an explicit
        // color of that value is treated the same way.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                mainColor = color;
            }
        } else {
            mainColor = color;
        }
        dimmedColor = mainColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // dimmedColor equals mainColor unless a toolbar theme provides a secondary text color.
            dimmedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), mainColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(mainColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(mainColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(mainColor);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons and rotation
     * still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Stopping forces the time visible, so a stop in mid-blink does not leave it hidden.
        // Nothing happens before the time view has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences getModePreferences() {
        // A named preferences file holds the modes, while the list position uses getPreferences,
        // which is private to this activity class.
        return getSharedPreferences("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default, and valueOf throws on a name that is not a
     * RepeatMode. Only when no preferences are returned does it fall back to the playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.PlaylistMode playlistMode;
        if (preferences != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    // Save the list position and playback state to the activity preferences.
    private void saveListState() {
        // Stores the first fully visible row under "listIndex", which setupAdapter reads back.
        // When a playlist exists, it also stores the playback state name and the current index.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, for example an empty list or a row taller
            // than the screen. It is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever this playlist is the one loaded in the service, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this setting, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Brings the cache states of the playlist's items in line with the cached files and playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist
         * and services through it.
         */
        Audio467801 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is loaded in the service, an empty item is compared
                    // against instead of the service's current item.
                    AudioItem currentItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is unreadable, loses its keep flag.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeep(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status checked here is the one read at the start of this
                                // item, before any update above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadQuietly(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus newStatus;
                                // The current item gets STREAMING, PLAYING or PAUSED from the
                                // service. A current item that is neither playing nor paused is
                                // skipped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded records are reconciled with
                    // the files; play states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setKeep(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread and redraws the list only if the task was not cancelled and a
            // record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
