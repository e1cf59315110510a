/*
 * Lets the user browse one playlist, control playback through the seek bar and buttons, and act on
 * single tracks from a context menu. Shuffle and repeat choices are written by enum name to one
 * shared preferences file and reapplied to every newly loaded list. Scroll position and playback
 * state go to per-activity preferences on pause and before a refresh. Setting a ringtone runs a
 * chain of write-settings screen, storage permission and SetRingtoneService, carrying the request
 * in pendingRequestCode and pendingTrackIndex. Track info opens progress dialog 3, whose
 * onPrepareDialog starts a metadata task; the result fills the trackInfo fields and swaps in
 * dialog 2.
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
 * Playlist screen for one audio section. Playback goes through AudioService, bound in onStart and
 * unbound in onStop. The playlist is loaded, expanded and saved through
 * Audio467803_PlaylistManager, and results come back as local broadcasts. Most playback UI reacts
 * only when the service is playing this activity's list.
 */
public class Audio467803 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * One static checker serves every instance. isParentReachable passes it this activity and the
     * "material" key, and its answer decides whether the parent screen counts as reachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Holds the last swatch color from onToolbarSwatchReady, which is painted as the
     * music_controls background. It keeps its default of 0 until a swatch other than -1 arrives.
     * It is not saved with the instance state, so a recreated screen waits for a new swatch.
     */
    private int toolbarColor;
    /**
     * Mirrors the title text last set through setTrackTitle, and is kept even when no view exists.
     * It is saved as StatusText and reapplied in onCreate. refreshPlaybackUi and the receivers
     * compare it with the no_track string to decide whether the service's text may overwrite it; a
     * null value lets refreshPlaybackUi replace it.
     */
    private String statusText;
    /**
     * Filled from the binder's serviceReference in onServiceConnected and set back to null only in
     * onDestroy, so after onStop it still refers to the last bound service. Every use in this
     * class checks it for null, and the receivers also require isPlayingCurrentPlaylist before
     * acting.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered. onStart creates it and registers it once on
     * broadcastManager; onStop unregisters it and sets the field back to null, so the next onStart
     * registers a fresh instance. ringtoneReceiver and playlistReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks only the cache connection. Cache actions test cacheService for null instead of this
     * flag.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection reports a connection. Context-menu cache actions use it directly
     * when present and otherwise send start intents to AudioCacheService, except cancelling, which
     * needs it. CacheSyncTask changes nothing without it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained at the start of onCreate. onStart and onStop register and remove the three
     * receivers through it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A running cache pass, if any. onStop cancels it with cancel(true) and clears the field, so
     * the pass stops and its onPostExecute does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its text
     * views and onSaveInstanceState reads its scroll offset; while it is null, neither touches the
     * dialog.
     */
    private View trackInfoView;
    /**
     * Vertical offset, in pixels, of dialog 2's ScrollView. onSaveInstanceState copies it from the
     * live view, onCreate restores it with a default of 0, and onPrepareDialog scrolls back to it
     * after layout. Every newly shown item starts it at 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2, one per section. A null or empty value hides that section's
     * heading, line and text; only the title falls back to track_has_no_title instead. All six are
     * written to and read from the instance state under their own keys, so a recreated dialog
     * shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is running. It is set when the user picks track info and read
     * when dialog 3 is prepared. It is saved as GettingTrackInfo while non-null, and cleared when
     * the result arrives, on cancel or failure, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, whether online, asset or local file. It is held so the cancel paths can
     * stop it: the progress dialog's cancel listener and onDestroy both call cancel(true) and then
     * null the field.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last stream whose online lookup ended in a parse or fetch error, saved with the
     * instance state under LastBad7Html. hasNewErrorHtml compares against it, so onPrepareDialog
     * does not query the same stream again. volatile makes a write from any thread visible to the
     * next read on another thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources call for an expanded playlist. It is decided in onCreate from
     * the type and file arrays, or restored from the bundle. Only an expandable list gets the
     * refresh menu item, is saved in onStop, and is reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start once both a playlist and a connected service exist. Whichever of
     * onServiceConnected or loadedPlaylistChanged gets there first consumes it; onCreate sets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Both are created in onCreate. playTrack, refreshPlaybackUi, the click handlers and the
     * receivers call recyclerView.getAdapter() directly, so they rely on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, found in onCreateOptionsMenu only when needRefreshAction is true. It
     * is null otherwise, and before the menu exists. startRefreshAction and stopRefreshAction swap
     * its action view in and out.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh that was requested before the menu existed, so onCreateOptionsMenu can
     * start the spinner then. It is saved with the instance state, which lets a rebuilt menu
     * resume the spinner after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true whenever the list is expandable,
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. It is set when track info is shown and cleared
     * by the dialog's OK button or by cancelling. It is saved with the instance state, and on
     * recreation it makes onCreate ask loadPlaylist for max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected or syncServicePlaylist it may be the
     * very object the service plays. Changes to its index, modes or playback state are then seen
     * by the service too.
     */
    private Playlist playlist;
    private AudioCacheCallback cacheSession;
    /**
     * These views are looked up on first use and cached. onStop drops seekBar and trackTitleView,
     * so the next start finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate resolves it once.
     */
    int appNameResId = -1;
    /**
     * -1 in both fields means no ringtone request is in flight. They carry the menu group and
     * track position across the rationale dialog, the write-settings screen and the permission
     * result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors before any indicator uses them. onCreate calls
     * it at its end, and onToolbarSwatchReady calls it again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds when it
     * is false, and onStop unbinds when it or serviceBindRequested is true.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called, so onStart and playTrack do not bind twice before
     * onServiceConnected runs. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Feature flags for the context menu. Each is checked twice: when its entry is added and again
     * when the entry is chosen. Turning one off therefore hides the entry and also ignores a stale
     * selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the options menu pins the share item as a permanent action with the share icon;
     * when false, the item is removed.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper after the current callback returns. showTrackInfo and onPrepareDialog use it to move
     * dialog changes out of the code that triggered them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track position from the AutoPlayTrack launch extra; -1 means none. It is consumed once, by
     * whichever of onServiceConnected or loadedPlaylistChanged first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it refreshes the controls, starts blinking for a
     * paused track of this list, reconciles the two playlists and runs any pending autoplay. On
     * disconnect only serviceBound changes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other type throws ClassCastException here.
            // The service object itself comes from its serviceReference.
            Audio467803.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio467803.this.serviceBound = true;
            // The UI refresh comes first so the seek bar and buttons reflect the service before
            // the playlists are reconciled.
            Audio467803.this.refreshPlaybackUi();
            // Blinking marks a paused track of this list right after binding, just as the Paused
            // broadcast does later.
            if (Audio467803.this.audioService != null && Audio467803.this.isPlayingCurrentPlaylist()
                    && Audio467803.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio467803.this.startBlinking();
            }
            // Reconciling needs both a playlist and the service. If the playlist has not loaded
            // yet, the PLAYLIST_LOADED or PLAYLIST_EXPANDED handler does this later through
            // syncServicePlaylist, and autoplay waits for loadedPlaylistChanged.
            if (Audio467803.this.playlist != null && Audio467803.this.audioService != null) {
                Playlist servicePlaylist = Audio467803.this.audioService.getPlaylist();
                // Example: the service already plays an equivalent list. This screen adopts that
                // object and hands it to its adapter, so the playing row appears current without
                // any restart.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // An equivalent non-empty service playlist is adopted as is, so activity and
                    // service share one object with one current index and state. A different list
                    // is left playing untouched.
                    if (Audio467803.this.playlist.isSameAs(servicePlaylist)) {
                        Audio467803.this.playlist = servicePlaylist;
                        // Every hand-over to the service in this class sets playerType to 0; here
                        // cache use is also switched off.
                        Audio467803.this.audioService.playerType = 0;
                        Audio467803.this.audioService.setUseCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio467803.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this one, without
                    // starting playback.
                    Audio467803.this.audioService.setPlaylist(Audio467803.this.playlist);
                    Audio467803.this.audioService.playerType = 0;
                    Audio467803.this.audioService.setUseCache(false);
                }
                // An explicit track from the launch intent wins over autoPlayPending. Both are
                // cleared so autoplay happens at most once.
                if (Audio467803.this.autoPlayTrack >= 0) {
                    // Example: launched with AutoPlayTrack 2 into a service with an empty list,
                    // the list is replaced above and track 2 starts. autoPlayPending is cleared as
                    // well, so track 0 is not started afterwards.
                    Audio467803.this.playTrack(Audio467803.this.autoPlayTrack);
                    Audio467803.this.autoPlayTrack = -1;
                    Audio467803.this.autoPlayPending = false;
                } else if (Audio467803.this.autoPlayPending) {
                    Audio467803.this.playTrack(0);
                    Audio467803.this.autoPlayPending = false;
                }
            }
            // Runs whether or not a playlist existed yet, since both modes come from preferences
            // rather than from the list.
            Audio467803.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            Audio467803.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it tells the service which cache file is current
     * and calls loadIfMissing for this screen's cache file. On disconnect the session field is
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio467803.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio467803.this.cacheBound = true;
            Audio467803.this.cacheService.setCurrent("audio_cache.dat");
            Audio467803.this.cacheService.loadIfMissing("Audio467803_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio467803.this.cacheBound = false;
            Audio467803.this.cacheSession = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it. The label therefore alternates
            // between shown and hidden once per tick.
            if (Audio467803.this.currentTimeView != null) {
                if (Audio467803.this.blinkVisible) {
                    Audio467803.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio467803.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio467803.this.blinkVisible = !Audio467803.this.blinkVisible;
            }
        }
    });
    /**
     * While the service reports playing, this reschedules itself on the seek bar once a second. It
     * stops by itself when playback stops. A position of -1 means the service has none and is
     * shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio467803.this.audioService != null) {
                if (Audio467803.this.seekBar != null) {
                    int currentPosition = Audio467803.this.audioService.getCurrentPosition();
                    // A position of -1 still reaches setProgress. ProgressBar clamps any value to
                    // the range 0 to max, so the bar shows the start.
                    if (currentPosition != -1) {
                        Audio467803.this.seekBar.setProgress(currentPosition);
                        Audio467803.this.setCurrentTimeText(Audio467803.formatTime(currentPosition));
                    } else {
                        Audio467803.this.seekBar.setProgress(currentPosition);
                        Audio467803.this.setCurrentTimeText("0:00");
                    }
                    if (Audio467803.this.audioService.isPlaying()) {
                        // Posting on the seek bar keeps the loop on the main thread. Once the loop
                        // has ended, only refreshPlaybackUi posts it again.
                        Audio467803.this.seekBar.postDelayed(Audio467803.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title Song, artist A, no album, year 2001 gives
     * "Song (A, 2001)". An empty title falls back to the uri. A null item, or one with neither
     * title nor uri, fills the listening_to template with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without any tag the title is used bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    // Tags are joined with ", " in the order artist, album, year, skipping absent
                    // ones. Example: no artist, album B and year 1999 give "Song (B, 1999)";
                    // artist A and album B give "Song (A, B)".
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    title = sb.append(")").toString();
                }
                // Remote items also get their uri after a space, for example "Song (A)", a space,
                // then the uri.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // With no title, the uri is the whole name, and tags are not added even if
                    // they exist.
                    text = item.uri;
                }
            }
        }
        // The name is always wrapped in the listening_to template, so the result carries the
        // template text even when the name is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first because the rationale dialog and onRequestPermissionsResult both
     * read it back. Request codes 1, 2 and 3 are context-menu groups and map to RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private void requestSetRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // The storage permission is checked on every call, including the one onActivityResult
        // makes after the write-settings grant. The chain is therefore: write settings, then
        // storage, then the ringtone service.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again", so a first request goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Anything but the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio467803.this.pendingRequestCode = -1;
                                Audio467803.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group code travels as the request code.
                                // onRequestPermissionsResult maps it back to a ringtone type and
                                // takes the track from pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio467803.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio467803.this.pendingRequestCode);
                                return;
                            default:
                                Audio467803.this.pendingRequestCode = -1;
                                Audio467803.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio467803.this.pendingRequestCode = -1;
                        Audio467803.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed here. The answer arrives in onRequestPermissionsResult, which
            // clears the pending fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held, so act at once and clear the pending request.
        switch (requestCode) {
            // Example: group 2 on track 5, with the permission held, starts SetRingtoneService for
            // track 5 with TYPE_NOTIFICATION.
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            // Any other code starts nothing but still clears the pending fields below.
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis. The
     * answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The intent names Audio467803_PlaylistManager explicitly, so only that service handles
        // LOAD. The reply is a local broadcast, which reaches this screen only while
        // playlistReceiver is registered, between onStart and onStop.
        Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.action.LOAD",
                null, this, Audio467803_PlaylistManager.class);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467803_playlist.json");
        // onCreate and onRestart pass DateUtils.DAY_IN_MILLIS, which is 86400000. onCreate passes
        // 0 instead while track info is open or being fetched.
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields shown by dialog 2. Artist, album and year are always cleared here, so only
     * title, stream stats and description can appear.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        String shoutcastText;
        // The comparison with ShoutcastStats.none() is by reference. A stream title is added
        // after a blank line: item title Radio and stream title Live give "Radio", two line
        // separators, then "Live".
        if (stats != null && stats != ShoutcastStats.none()) {
            // line.separator is the platform line break, "\n" on Android.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // The stats block has five lines: online or offline, then current and unique
            // listeners, peak, maximum, and bitrate. Example: serverStatus 0 puts the offline line
            // first, whatever the listener counts are.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate))).toString();
        } else {
            // Without stats, the title is the item title alone, and dialog 2 hides the stats
            // section because its text is empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, never from the stream.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, so a later onSaveInstanceState does not save a
     * finished lookup. The dialog swap is posted to handler, which was created on the main thread
     * along with the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the progress dialog is rebuilt and
                    // prepared afresh next time.
                    Audio467803.this.removeDialog(3);
                    // setTrackInfo runs inside the posted runnable, so the fields change on the
                    // main thread just before showDialog(2) calls onPrepareDialog, which reads
                    // them.
                    Audio467803.this.setTrackInfo(item, stats);
                    // A new item starts the info dialog at the top. Only a restored dialog keeps a
                    // saved offset.
                    Audio467803.this.trackInfoScrollY = 0;
                    Audio467803.this.showingTrackInfo = true;
                    Audio467803.this.showDialog(2);
                    Audio467803.this.hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /** The finished lookup's task is dropped, as when the stats arrive. */
    void clearMetadataTask() {
        metadataTask = null;
    }

    /** A new item starts the info dialog at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The lookup's item is no longer pending, so it is not saved with the instance state. */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * SEQUENTIAL resets the icon and dims it; SHUFFLE uses the active color. Any other mode is
     * drawn as inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // The indicator is looked up on every call; without the view nothing is drawn.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // SHUFFLE only recolors and keeps the current drawable; the other branches set the
                // shuffle icon.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the activity's playlist and, separately, to the service's, since they
     * can be different objects. The service list is shuffled only when it is not equivalent to the
     * local one, or there is no local one.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        // Without a local list, only the service list, the indicator and the stored preference
        // change.
        if (playlist != null) {
            playlist.playlistMode = mode;
            // shuffle() runs on every switch to SHUFFLE, including a repeated choice from the
            // options menu while the list is already shuffled.
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // When the service holds the same object as playlist, that object was already shuffled
            // just above. The order comparison runs before the service list is shuffled. With no
            // local list, the service list is always shuffled.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffleOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The indicator follows the requested mode whether or not any list existed to receive it.
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf. Renaming a PlaylistMode constant
                // makes valueOf throw for values saved earlier.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
     * differ only by color; the final SRC_IN filter replaces any earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saved by enum name like the playlist mode; getRepeatMode reads it back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service is updated through its setter and the local list through its field,
            // because they may be separate objects. The indicator, preference and toast then
            // follow in the same order as in setPlaylistMode.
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

    /**
     * Both callers pass a listener that switches on which, so the same instance is registered
     * twice.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Back fires only cancelListener, not listener. That is why both callers pass a cancel
        // listener that clears the pending request.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while the service plays this activity's list; playback of another list
     * shows Play here. Button views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // After this call, exactly one of the two buttons is visible when both exist.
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for no cache service or an empty name before touching the file system.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null lastBadHtml makes every
     * non-null uri new. Example: after a failed fetch of stream X, asking again for X gives false,
     * so onPrepareDialog shows empty stats instead of querying X.
     */
    private boolean hasNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Static, so the anonymous listeners and receivers can call it as Audio467803.formatTime; it
     * delegates to TimeFormatter.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Only called when canWriteSettings is false. The pending request is kept until
     * onActivityResult with code 50 resumes it or drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio467803.this.pendingRequestCode = -1;
                        Audio467803.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The action string is Settings.ACTION_MANAGE_WRITE_SETTINGS, and the
                        // result comes back to onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the write-settings page for this app only.
                        intent.setData(Uri.parse("package:com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica"));
                        // 50 must match the check in onActivityResult.
                        Audio467803.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio467803.this.pendingRequestCode = -1;
                        Audio467803.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio467803.this.pendingRequestCode = -1;
                Audio467803.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The service playlist is left alone and the method returns only when it is
                // neither this activity's playlist object nor the same list as loadedPlaylist.
                // Playback of another list is never replaced.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the loaded list,
                    // first with indexOf and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service's index is 4, but its current item now sits at 7 in
                        // loadedPlaylist. indexOf returns 7, and the loaded list's current index
                        // becomes 7. If indexOf and indexOfUri both give -1, the index stays as it
                        // was.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service state so the list shows the track as playing or paused.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no list, holds this activity's list object, or holds an
            // equivalent list. Each of these cases ends with the service holding loadedPlaylist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means no color was supplied, so the toolbar theme's text color is used. Opaque white
        // is also -1, so it cannot be passed as a real color here. If the theme attribute is
        // missing, activeColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // Without a toolbar theme, inactive and active colors are the same. With one, the inactive
        // color comes from the theme's secondary text color based on the active one.
        inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), this.activeColor);
        }
        // The playback controls, title and times use activeColor. The shuffle and repeat
        // indicators start with inactiveColor until updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the current modes.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order, each with its own toast: storage mounted, playlist present, valid
     * index, not a live stream, and telephony for TYPE_RINGTONE. Only then is SetRingtoneService
     * started.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED. Any other storage state, such as removed or
        // read-only, gives the no-external-storage toast naming the requested type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range index gives a null item and the could-not-get-item toast, not an
                // exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for all three types, with the type name in the
                    // message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio cannot take a ringtone, but notification and
                    // alarm sounds still go through.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.AUDIO_ITEM",
                            item);
                    // The playlist folder goes along with the item; onPrepareDialog builds asset
                    // paths from the same pair as folder/uri.
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    // ringtoneReceiver listens for RINGTONE_SET and ERROR from SetRingtoneService.
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The index is set on the local playlist first, so the service receives the list already
     * positioned. Nothing is sent when the adapter has no item at index or the service is not
     * connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when nothing is sent, so a tap while the service is not
            // connected still moves this list's selection.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter decides whether index names an item, so a position past the end sends
        // nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setUseCache(false);
            // The service supplies its own play action, and the explicit class sends the intent to
            // that same service class. TRACK_INDEX names the entry of the list just handed over.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi look it up again and replace
            // the title with the service's now-playing text.
            trackTitleView = null;
            // Not bound yet: bind with the same intent; onServiceConnected refreshes the UI once
            // connected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // "Audio".toLowerCase() gives "audio", so the name is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws for
     * anything else. Callers must pass the mapped type, not the menu group code: group 3 maps to
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is kept even without a view, since it is saved with the instance state and
     * compared against no_track elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the list from the track resource arrays in the manager service. The builder is
     * handed over through the static setLoadedPlaylist before the intent starts, so it is in place
     * when the service handles it. The refresh item shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467803_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used when onCreate builds the list from resources.
        builder.playlistId = "Audio467803/playlist_895661_702461_467803";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from preferences, so the expanded list starts with the current shuffle and
        // repeat choices. The PLAYLIST_EXPANDED handler applies them again to the result.
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The builder goes into the manager's static slot, which the EXPANDED and LOADED handlers
        // later read through getLoadedPlaylist.
        Audio467803_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio467803_track_files);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio467803_track_titles);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio467803_track_descriptions);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio467803_track_types);
        // loadPlaylist, expandPlaylist and savePlaylistToStorage all name
        // "Audio467803_playlist.json", so they refer to one saved file.
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467803_playlist.json");
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner starts at once, or on the next menu build if the menu does not exist yet.
        startRefreshAction();
    }

    /**
     * Installs the list in the RecyclerView on first load and swaps it in afterwards. It then
     * restores the scroll position saved by savePlaybackState and runs any pending autoplay.
     */
    private void loadedPlaylistChanged() {
        if (recyclerView == null) {
            // If this runs before onCreate created the RecyclerView, nothing happens and any
            // pending autoplay is left for later.
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times: as context, as click listener and as
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio467803));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity class, so listIndex does not mix with values
        // of other screens.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The default of 0 scrolls to the top when no position was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 3 with the service stopped plays track 3. With the service
            // paused on this same list, nothing plays, yet the request is still consumed below.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on a different
                // list). Autoplay never interrupts this list while it is playing or paused, and
                // never interrupts another list while it is playing.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With no autoplay pending, the method ends here; autoPlayPending is already
                    // false.
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    // The same stopped-or-paused-elsewhere rule as above applies to the pending
                    // start of track 0.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, unlike getPreferences, which is per activity class. Shuffle and repeat
     * modes are therefore read from one shared place.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * When preferences exist, the stored name wins and OFF is the default. The playlist and
     * service are consulted only when preferences are unavailable. An unknown saved name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // Example: a stored "ALL_TRACKS" gives RepeatMode.ALL_TRACKS, and a missing key gives
            // OFF.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * NO_POSITION from findFirstCompletelyVisibleItemPosition, meaning no row fully visible, is
     * stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved rather than the first partly visible one, so
            // the restored list starts at a whole row.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as an
                        // int.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the values are on disk when onPause, or
                    // the refresh that follows, continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates are gated on this, so broadcasts about another list's playback leave this
     * screen unchanged.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE. A device without a radio reports PHONE_TYPE_NONE
        // and so counts as having no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, startProgressWhenReady records that the refresh animation
     * should start once onCreateOptionsMenu finds the item.
     */
    private void startRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            // The action view replaces the icon with the indeterminate progress layout;
            // stopRefreshAction clears it, which brings the icon back.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void resetProgress() {
        if (seekBar == null) {
            // Looked up again if onStop dropped the cached seek bar.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Clearing the flag also cancels a deferred start, so a menu built later shows the plain
        // icon.
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is always looked up again, since onStop clears the cached one.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only while the service plays this list. A service busy with
            // another list leaves this screen idle.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the service reports prepared, neither duration nor position is read and
                // the bar stays at 0.
                if (audioService.isPrepared()) {
                    // The max is set before the position because SeekBar clamps progress to the
                    // current max. Setting the position first against a shorter previous track
                    // would cut it short.
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if none has been shown or it reads no_track.
                    // Error or stream text set by broadcasts is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position and duration are rendered by TimeFormatter; -1 from the service
                    // shows 0:00 in either label.
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The progress loop starts only while playing. A paused, or prepared but
                        // not playing, track shows a fixed position.
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only on this list. The time label follows the
                // drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio467803.this.audioService != null) {
                            if (Audio467803.this.isPlayingCurrentPlaylist()) {
                                Audio467803.this.audioService.seekTo(progress);
                            }
                            Audio467803.this.setCurrentTimeText(Audio467803.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Called last, so the Play and Pause buttons match the service even when the
                // player is not prepared.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this list: the controls show an idle state and the list is redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Blinking stops and the time label is left visible, since no paused track of this
            // list exists.
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist over through the static setLoadedPlaylist before starting the save
     * intent, as expandPlaylist does.
     */
    private void savePlaylistToStorage() {
        Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.action.SAVE",
                null, this, Audio467803_PlaylistManager.class);
        intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.FILENAME",
                "Audio467803_playlist.json");
        // The slot is the same one that expandPlaylist fills and that the receivers read with
        // getLoadedPlaylist.
        Audio467803_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the label visible, since the blinker may stop on a hidden tick.
     */
    private void stopBlinking() {
        // Until currentTimeView has been looked up, this does nothing and the blinker keeps
        // running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both modes come from preferences, so the indicators show the saved choice rather than a
        // list's fields.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int playlistPosition) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (playlistPosition < 0) {
            return;
        }
        // A position past the end reaches playTrack, which sets it on the list but sends nothing
        // when the adapter has no item there.
        playTrack(playlistPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int playlistPosition) {
        // An invalid position adds no entries.
        if (playlist != null && playlist.isValidIndex(playlistPosition)) {
            AudioItem item = playlist.getItem(playlistPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Each entry's id is the playlist position and its group is the action: 6 track
                // info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
                // onContextItemSelected reads both back to know which action to take on which
                // track.
                contextMenu.add(6, playlistPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item gets a generic header and no track-info entry, but the other entries
                // are still added.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also requires a phone radio, matching the later check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, playlistPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, playlistPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, playlistPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, playlistPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio467803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings screen. resultCode is not used; the grant is read back with
        // canWriteSettings. Once granted, the stored request goes on to the storage permission
        // step; if still denied, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending fields must be set. -1 in either, as after a cancelled dialog,
                // means there is nothing to resume.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the whole list and its current index, so playing from here always
            // switches the service to this list.
            if (id == R.id.play) {
                // Without a connected service, a tap on Play does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The list's current index is sent as is; only a missing list sends 0.
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent without checking which list the service plays, so
                    // they act on whatever it is playing.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // When the service is on another list, prev and next only move this list's
                // selection, without starting playback.
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        // isPlayingCurrentPlaylist is true only with a non-null audioService, so
                        // the dereference is covered.
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // previous() changes only this list's index, and the redraw shows the new
                        // selection.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode, so it flips correctly even with no list
                    // loaded.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                if (id == R.id.indicator_repeat) {
                    switch (getRepeatMode()) {
                        case OFF:
                            // OFF ends with break rather than return, which leaves the switch and
                            // reaches the end of the method just the same.
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set when the menu was built; -1 goes to the
        // superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 is track info and is handled at the end.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets the inner cases leave both switches with break groups. A plain
                // break leaves only the inner switch and reaches the analytics calls.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Write-settings access is needed first; the storage permission step
                            // follows from there.
                            if (canWriteSettings()) {
                                requestSetRingtonePermission(1, itemId);
                                return true;
                            }
                            // Example: group 1 without write-settings access opens the
                            // write-settings dialog. Once access is granted, onActivityResult
                            // calls requestSetRingtonePermission(1, position), which checks
                            // storage and then starts SetRingtoneService.
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        // A disabled option breaks out of the outer switch and is still reported
                        // as handled by the final return true.
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSetRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                // The item id is the playlist position, so it indexes the list
                                // directly.
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String text = buildNowPlayingText(item);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        // Groups 11 to 19 act on the cached copy or the playback of the track at
                        // itemId.
                        switch (groupId) {
                            // Group 11 requests a download with autoplay. The cache service
                            // receives a PendingIntent that plays this track of this list. Only
                            // downloadable items that are not live streams qualify.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        // PendingIntents are told apart by request code and
                                        // intent, not by extras, so each one here gets a fresh
                                        // code. With a reused code and flag 0, an older pending
                                        // play intent could be handed back still holding a
                                        // previous track's extras.
                                        int requestCode = RequestCodeGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        // The play intent carries the track index, player type 0,
                                        // the playlist id, the manager prefix, the title when it
                                        // is non-empty, and a PendingIntent for loading the saved
                                        // playlist file.
                                        Intent playIntent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE",
                                                0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio467803_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.TITLE",
                                                    title);
                                        }
                                        Intent loadIntent = Audio467803_PlaylistManager.createLoadIntent(this,
                                                "Audio467803_playlist.json");
                                        // A second fresh code keeps the load PendingIntent from
                                        // matching the play one or an older load.
                                        playIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A connected cache service takes the download
                                            // directly. Otherwise the same request goes out as a
                                            // start intent carrying the play PendingIntent.
                                            if (cacheService != null) {
                                                // The plain break leaves the inner switch, so the
                                                // analytics calls and return true follow.
                                                cacheService.download(item.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",
                                                    item.uri);
                                            downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means no download is requested; the
                                        // toast reports it and the item still counts as handled.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                // Missing, non-downloadable and live items end up here and are
                                // still reported as handled.
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            // Group 12 downloads without a play request: quietly
                                            // through the connected service, or by a start intent
                                            // with AUTOPLAY false.
                                            cacheService.downloadQuietly(item.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",
                                                item.uri);
                                        downloadIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (this.playlist != null && cacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        // Group 13 cancels a download and needs a connected cache
                                        // service; there is no start-intent fallback.
                                        cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            // Groups 14 and 15 both play the selected track.
                            case 15:
                                // playTrack does its own checks, so a position without an item
                                // sends nothing but still counts as handled.
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop from a row act only when that row is the
                                // service's current track on this list.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                    // Example: choosing pause on row 2 while the service plays row
                                    // 5 of this list sends nothing.
                                    audioService.playerType = 0;
                                    audioService.setUseCache(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                    audioService.playerType = 0;
                                    audioService.setUseCache(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Rewinding resets the service position when this row is playing,
                                // and the cached progress whenever the cache service is available.
                                // The list is redrawn only if either changed.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                        audioService.playerType = 0;
                                        audioService.setUseCache(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    // With no adapter, the change stays made and the outer return
                                    // still reports the item as handled.
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (cacheService != null) {
                                            // Group 19 deletes the cached copy, through the
                                            // connected service or a DELETE start intent.
                                            cacheService.deleteCached(item.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.FROM_URI",
                                                item.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Any other group goes to the superclass, which decides whether it
                                // was handled.
                                return super.onContextItemSelected(menuItem);
                        }
                        // Reached only through break; the cases that return skip these calls.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Dialog 3 starts the metadata lookup for pendingTrackItem in onPrepareDialog.
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    // showDialog(3) builds the dialog through onCreateDialog the first time and
                    // calls onPrepareDialog every time; the lookup starts there.
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Track-info state is restored before the playlist request below, because a showing or
        // pending dialog changes the max age passed to loadPlaylist.
        super.onCreate(bundle);
        // Obtained before anything else, because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467803_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls come from a ViewStub; if inflation returns nothing, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All the control buttons report to onClick, which switches on the view id.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
        // saves full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            // Resolved once per instance. The share actions use it to name the app when there is
            // no track text.
            appNameResId = AppNameResolver.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // ShowingTrackInfo records whether dialog 2 was open. The framework restores managed
            // dialogs itself, and the fields read here give onPrepareDialog the text to fill them
            // with.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as showing, so the load below uses max age 0.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Applying the restored text here shows it before the service connects;
                // refreshPlaybackUi keeps it unless it reads no_track.
                setTrackTitle(statusText);
            }
            // These three flags let a recreated screen keep the refresh item and spinner without
            // asking the manager again.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, no new request is sent. The running one reports
        // through the playlist broadcasts once the receiver is registered in onStart.
        if (!Audio467803_PlaylistManager.isLoading(this)) {
            // Expandability is judged from the type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio467803_track_types, R.array.Audio467803_track_files);
            if (playlistExpandable) {
                // The refresh item is kept for expandable lists. A fresh start asks for a saved
                // list at most DateUtils.DAY_IN_MILLIS, which is 86400000 ms, old.
                needRefreshAction = true;
                // 0 is passed while track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built straight from resources, with no manager round
                // trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio467803/playlist_895661_702461_467803";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio467803_track_files,
                        R.array.Audio467803_track_titles,
                        R.array.Audio467803_track_descriptions,
                        R.array.Audio467803_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // No service is bound this early, so loadedPlaylistChanged sets up the adapter and
                // scroll position and leaves autoplay to onServiceConnected.
                loadedPlaylistChanged();
            }
        } else {
            if (bundle == null) {
                // Without saved state, whether a refresh item is needed is worked out again from
                // the resources.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio467803_track_types, R.array.Audio467803_track_files);
            }
            // If the running manager job is an expansion, the refresh spinner is shown for it
            // again.
            if (Audio467803_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A content ad is loaded into contentAdLayout; onDelayedAdLoad loads it again later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 2 is the track info dialog; 3 is the indeterminate progress dialog shown while metadata
        // loads.
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as open.
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio467803.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio467803.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup. removeDialog makes
                        // the next request build a fresh dialog.
                        if (Audio467803.this.metadataTask != null) {
                            // Without a running task, cancelling only dismisses the dialog, which
                            // stays registered for the next showDialog(3).
                            Audio467803.this.metadataTask.cancel(true);
                            Audio467803.this.metadataTask = null;
                            Audio467803.this.pendingTrackItem = null;
                            Audio467803.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item exists only for expandable lists. A refresh requested before the menu
        // existed starts its animation here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout as in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task means its onPostExecute is not called, so no dialog is posted to a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped here, not on unbind, so it survives onStop and a
        // restart.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when the service plays this list and the list has a current track;
                // otherwise a toast says there is none.
                if (isPlayingCurrentPlaylist() && (playlist.getCurrentIndex() != -1)) {
                    this.layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first; loadedPlaylistChanged restores it from
                // preferences once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one, the item is passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Prefers the service's now-playing text, plus the uri for remote items. Without a
                // service track it uses this list's current item, then the app name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        // The now-playing text is skipped when it equals the no_track string, so
                        // no_track is never shared as a title.
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For a remote item, the uri follows the text after a space, or stands alone
                    // when there is no text.
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText adds the tags and, for remote items, the uri.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId)) : text;
                // Sent without a chooser; the system picks or asks for an app that takes
                // text/plain.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // Shuffle entries apply the mode but report unhandled, so the superclass sees them
                // too.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Stop is reported as handled even without a service.
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so leaving the screen keeps the scroll position for the next
        // loadedPlaylistChanged.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is hidden when its text is empty.
        if (id == 2) {
            // When the dialog is not meant to be showing, its views keep whatever they held last
            // time.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, shown or hidden
                // together. The same pattern repeats for album, year, stats and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before that, the restored
                            // offset may be beyond the content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio467803.this.trackInfoScrollY);
                                }
                            });
                        }
                        // The saved scroll offset is applied only when a description is shown; the
                        // other sections never restore it.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 drives the lookup. Live streams query online stats, assets are read through
            // a file descriptor, and anything else is read as a local file.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the online lookup and shows empty stats
                    // straight away.
                    if (hasNewErrorHtml(item.uri)) {
                        // pendingTrackItem is set again, so it stays saved until the lookup
                        // reports back.
                        this.pendingTrackItem = item;
                        Audio467803_TrackInfoDownloadListener listener = new Audio467803_TrackInfoDownloadListener(this, item);
                        OnlineMetadataTask onlineTask = new OnlineMetadataTask(listener);
                        metadataTask = onlineTask;
                        // AsyncTask.execute runs the lookup off the main thread; the listener gets
                        // the outcome.
                        onlineTask.execute(new String[]{item.uri});
                        return;
                    }
                    // ShoutcastStats.none() is the value setTrackInfo compares by reference, so
                    // the dialog shows only the item's title and description.
                    showTrackInfo(item, ShoutcastStats.none());
                    return;
                }
                this.pendingTrackItem = item;
                // Asset and local-file lookups report to the same callback.
                Audio467803_TrackInfoLoadedCallback listener = new Audio467803_TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri, or just the uri when there is no folder.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch clears the pending lookup so the progress dialog is not left
                        // waiting.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            // Posting defers the fallback until onPrepareDialog has returned and
                            // dialog 3 is on screen.
                            handler.post(new Audio467803_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                LocalFileMetadataTask localTask = new LocalFileMetadataTask(listener);
                metadataTask = localTask;
                // Anything that is neither a live stream nor an asset is looked up with its uri as
                // a local file.
                localTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                // With no pending item, as when dialog 3 is restored without a saved lookup, an
                // error runnable is posted instead of a lookup.
                handler.post(new Audio467803_UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the entry matching the stored modes, so the menu also reflects choices
                // made with the indicator buttons.
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode without its own case, checks the repeat_mode_off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 mirror requestSetRingtonePermission and map to the RingtoneManager types.
        // grantResults can be empty when the request is interrupted, hence the length check.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether or not the grant came through, so after a denial
        // the user must choose the menu entry again.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A manager status of EXPANDED starts a new expansion; SAVED reloads with the 24-hour
        // limit.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio467803_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // SAVED reloads with the one-day limit, as a fresh onCreate would.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when it recreates the activity for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a lookup still running is saved, so onCreate can treat the dialog as pending.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Key names must match those read in onCreate.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is taken from the live view, not the field.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // StatusText lets onCreate put the last title back before the service connects.
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // playerType is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind at most once per start; onStop resets both flags after unbinding.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Bind only, without starting the service; BIND_AUTO_CREATE keeps it alive while
            // bound. Playback requests start it separately through startService.
            Intent intent = new Intent("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered on LocalBroadcastManager, so only broadcasts from inside this
        // app arrive. Each is registered once and removed in onStop.
        if (audioReceiver == null) {
            // Five actions share one receiver, which switches on the action name.
            IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.STATE_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.POSITION_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.TRACK_CHANGED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until onServiceConnected runs again, this uses whatever audioService holds, which is
        // null on a first start and so shows the idle controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is persisted unless the manager is busy, so onRestart can find it
        // saved.
        if (playlistExpandable && !Audio467803_PlaylistManager.isSaving(this)) {
            // Example: leaving the screen while the manager is still saving skips this save.
            // Otherwise the current list, with its modes and index, is handed to the manager.
            savePlaylistToStorage();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // unbindService is also called when only the bind request was made, which drops a bind
            // still pending.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch. The controls keep their background, but text colors are still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // Only the controls' background takes the swatch; text and icons follow textColor
                // below.
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor goes through applyThemeColors, where -1 again means the theme's color.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This works out as: no service, or (service has a list that is not this one). In
                // that case the service keeps its own list after the swap below. It is updated
                // only when it holds nothing or this same list.
                if (Audio467803.this.audioService == null
                        || Audio467803.this.audioService.getPlaylist() != null
                        && !Audio467803.this.audioService.getPlaylist().isSameAs(Audio467803.this.playlist)) {
                    updateService = false;
                }
                // Modes are read before the playlist field is swapped. With no stored preference,
                // getRepeatMode and getPlaylistMode fall back to the playlist being replaced.
                Playlist.RepeatMode repeatMode = Audio467803.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio467803.this.getPlaylistMode();
                // getLoadedPlaylist reads the manager's static slot; a null result leaves the
                // current list and the service untouched.
                Playlist loadedPlaylist = Audio467803_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list becomes this screen's list, and the stored modes are written
                    // over its own.
                    Audio467803.this.playlist = loadedPlaylist;
                    Audio467803.this.playlist.repeatMode = repeatMode;
                    Audio467803.this.playlist.playlistMode = playlistMode;
                    // syncServicePlaylist runs before the adapter is updated, so the loaded list
                    // already carries the service's current index and playback state when its rows
                    // are drawn.
                    Audio467803.this.syncServicePlaylist(Audio467803.this.playlist);
                    Audio467803.this.loadedPlaylistChanged();
                    Audio467803.this.updateModeIndicators();
                    // Saved right after loading, with the modes just applied.
                    Audio467803.this.savePlaylistToStorage();
                    if (updateService) {
                        Audio467803.this.audioService.setPlaylist(Audio467803.this.playlist);
                        Audio467803.this.audioService.playerType = 0;
                    }
                    // The UI is refreshed for the new list, and a paused track of this list starts
                    // blinking.
                    Audio467803.this.refreshPlaybackUi();
                    if (Audio467803.this.audioService != null && Audio467803.this.isPlayingCurrentPlaylist()
                            && Audio467803.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio467803.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources.
                Audio467803.this.expandPlaylist();
                return;
            }
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio467803.this.audioService == null
                        || Audio467803.this.audioService.getPlaylist() != null
                        && !Audio467803.this.audioService.getPlaylist().isSameAs(Audio467803.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio467803.this.getRepeatMode();
                Playlist.PlaylistMode playlistMode = Audio467803.this.getPlaylistMode();
                Playlist expandedPlaylist = Audio467803_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    // The expanded list replaces this screen's list just as a loaded one does. It
                    // is not saved again here, and the playback UI is not refreshed.
                    Audio467803.this.playlist = expandedPlaylist;
                    Audio467803.this.playlist.repeatMode = repeatMode;
                    Audio467803.this.playlist.playlistMode = playlistMode;
                    Audio467803.this.syncServicePlaylist(Audio467803.this.playlist);
                    Audio467803.this.loadedPlaylistChanged();
                    Audio467803.this.updateModeIndicators();
                    if (updateService) {
                        Audio467803.this.audioService.setPlaylist(Audio467803.this.playlist);
                        Audio467803.this.audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager has no list to hand over.
                Audio467803.this.stopRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING does anything,
            // stopping the spinner; a missing STATUS extra is ignored.
            if (!"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.Audio467803.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a STATUS name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio467803.this.stopRefreshAction();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list's playback are ignored.
            if (!Audio467803.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // The state arrives by enum name in the STATE extra.
                String state = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.STATE");
                intent.getIntExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.PLAYER_TYPE",
                        0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // senders must always include it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio467803.this.audioService != null) {
                            Audio467803.this.setTrackTitle(Audio467803.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows Pause and resets the time to 0:00.
                        Audio467803.this.updatePlayPauseButtons(true);
                        Audio467803.this.stopBlinking();
                        if (Audio467803.this.seekBar != null) {
                            Audio467803.this.seekBar.setProgress(0);
                        }
                        Audio467803.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio467803.this.resetProgress();
                        Audio467803.this.updatePlayPauseButtons(false);
                        Audio467803.this.stopBlinking();
                        // Stopped clears the title unless it already reads no_track.
                        if (Audio467803.this.statusText != null
                                && !Audio467803.this.statusText.equals(Audio467803.this.getString(R.string.no_track))) {
                            Audio467803.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls refreshPlaybackUi, which sets the max and position and
                        // starts the once-a-second loop.
                        Audio467803.this.refreshPlaybackUi();
                        Audio467803.this.updatePlayPauseButtons(true);
                        Audio467803.this.stopBlinking();
                        break;
                    case Paused:
                        Audio467803.this.updatePlayPauseButtons(false);
                        // Paused starts the blinker, which toggles the time label.
                        Audio467803.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio467803.this.recyclerView.getAdapter();
                if (adapter != null) {
                    // Every state change redraws the rows, so they follow the service.
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (Audio467803.this.seekBar != null) {
                    int position = intent.getIntExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.SEEK_POSITION",
                            0);
                    // SEEK_POSITION defaults to 0 when missing.
                    Audio467803.this.seekBar.setProgress(position);
                    Audio467803.this.setCurrentTimeText(Audio467803.formatTime(position));
                }
                return;
            }
            if ("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.NOW_PLAYING_TEXT");
                // Example: text "Song" arrives while the service is stopped and the title reads
                // "Radio", so the title is blanked. With the title at no_track, "Song" is shown.
                if (text != null && text.length() != 0) {
                    // While stopped, new text is blanked unless the title already reads no_track.
                    // Empty or missing text shows no_track.
                    if (Audio467803.this.audioService != null
                            && Audio467803.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio467803.this.statusText != null
                            && !Audio467803.this.statusText.equals(Audio467803.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio467803.this.getString(R.string.no_track);
                }
                Audio467803.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is not acted on. Only ERROR sets the title, and only when it carries a
            // message.
            if (!"com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra("com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio467803.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with storage and playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio467803 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both preferences are read once per pass, so every row in one pass sees the same
                // answers.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so a cancel from onStop takes effect
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Downloaded entries lose their keep flag when storage is
                                // unavailable or the file is gone. Entries with DOWNLOADED status
                                // but not marked downloaded are kept or reset to NONE depending on
                                // the file.
                                if (cacheItem.downloaded) {
                                    // Example: a downloaded entry whose file was deleted fails
                                    // hasCachedFile, loses its keep flag and marks the pass as
                                    // changed.
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setKeep(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading when downloads are allowed. A
                                // PLAYING or STREAMING status on a row that is not the service's
                                // current item becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Queued downloadable items that are not live streams are
                                        // started through downloadQuietly.
                                        activity.cacheService.downloadQuietly(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    // Example: a row left in PLAYING after the service moved to
                                    // another track becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status follows the service: streaming, playing or
                            // paused. A stopped service leaves it as is.
                            if (isServicePlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                // Streaming takes precedence over playing when the service reports
                                // both.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped service moves on to the next row without
                                        // touching this one.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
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
            // new Boolean boxes the flag for the untyped AsyncTask result, and onPostExecute
            // unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
