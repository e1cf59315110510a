/*
 * Each test opens the screen through Host, acts on it with clicks, long presses, menu items and
 * seek-bar calls, then checks both the screen's views and the AudioService the host provides.
 * Robolectric shadows play the system's part: the media player, toasts, dialogs, app ops,
 * permissions and started activities. Waits go through host.await, read as a yes or no on a
 * condition. In the default playlist row 1 is Track 2 and row 2 is Track 3; the refresh test swaps
 * in its own arrays through TestArrays.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The first screen, opened from the launcher and used as a person uses it. The host's part: every
 * source plays for five seconds, and an asset's tags are those the test gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class Audio467786Test {
	private final Host host = new Host();
	private Activity screen;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// Every source reports a 5000 ms duration and prepares with no delay, which is why the
		// total time reads 0:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.close();
		// TestArrays.ARRAYS is static, so arrays one test puts there would otherwise carry into
		// the next.
		TestArrays.ARRAYS.clear();
	}

	private Activity open() {
		return host.open(host.launch(), "Playlist A");
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
		// use only rows already on screen.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		// The condition is already true; the call serves as a settle step after the click before
		// the test reads the screen.
		host.await(() -> true);
	}

	private void playTrackTwo() {
		screen = open();
		row(1).performClick();
		// Positions are zero-based, so row 1 is the second track.
		assertTrue(host.await(() -> player().isPlaying()));
	}

	/** Long-presses the row and picks the context menu's entry. */
	private void contextMenu(int position, String entry) {
		row(position).performLongClick();
		// The row's context menu is looked for in the latest dialog, taken as an AlertDialog whose
		// list holds the entries.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItemAtPosition(i).toString())) {
				// Entries are matched by their visible text, and the position doubles as the row
				// id.
				entries.performItemClick(entries.getChildAt(i), i, i);
				host.await(() -> true);
				return;
			}
		}
		throw new AssertionError("No context menu entry " + entry);
	}

	@Test
	public void aTapOnTrackTwoPlaysIt() {
		screen = open();
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Track 2", ((TextView) row(1)).getText().toString());
		row(1).performClick();
		assertTrue(host.await(() -> player().isPlaying()));
		assertEquals("Track 2", player().getNowPlayingText());
		assertEquals("Track 2", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// 2100 ms of main-looper time moves playback past two seconds; the label drops the rest to
		// show 0:02, and the seek bar, in milliseconds, reaches at least 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
	}

	@Test
	public void theControlsPausePlayMoveAndSeek() {
		playTrackTwo();
		tap(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals("Track 2", player().getNowPlayingText());
		tap(R.id.next);
		// Next from the second track lands on the third, and prev below returns to the second.
		assertTrue(host.await(() -> player().isPlaying() && "Track 3".equals(text(R.id.track_title))));
		tap(R.id.prev);
		assertTrue(host.await(() -> player().isPlaying() && "Track 2".equals(text(R.id.track_title))));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 3000 ms shows as 0:03
		// and becomes the player's position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		assertTrue(host.await(() -> "0:03".equals(text(R.id.time_current))));
		assertEquals(3000, player().getCurrentPosition());
	}

	@Test
	public void shuffleAndRepeatChangeTheModeAndStaySetWhenTheScreenOpensAgain() {
		screen = open();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// One tap on repeat moves to repeating the current track, shown by the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		// Turning shuffle off and then on leaves it on.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// Finishing the screen and opening it again checks that both modes outlast the screen,
		// read back from the player once a track plays.
		screen.finish();

		screen = open();
		row(0).performClick();
		assertTrue(host.await(() -> player().isPlaying()));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheAssetsTags() {
		// The host's part: the tags of whatever asset the screen opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The transform maps every file descriptor to the key "asset", so tags added under that
		// key are what any opened asset reports.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		screen = open();
		contextMenu(1, "Track info");
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// No album tag was added, so the album row is hidden instead of shown empty.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		// The description is not one of the added tags but the track's own text from the playlist.
		assertEquals("A one-second tone at 554 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	private void allowWriteSettings(int mode) {
		// Sets this app's mode for the write-settings app op; MODE_ERRORED makes the screen ask
		// for leave, MODE_ALLOWED lets it through.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void setAsRingtoneAsksForPermissionsThenSetsTheSound() {
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		screen = open();
		contextMenu(1, "Set as ringtone");
		// Changing system settings needs the user's leave, given in the system's settings screen.
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The request goes out as an activity started for a result, which the shadow records for
		// the test to answer.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The grant is made before the result returns, as a user granting it in that screen would.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Then the storage permission, in the system's permission dialog.
		Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		// Granted in the shadow before the result is delivered, so the screen's check after the
		// result sees the permission.
		shadowOf(host.app).grantPermissions(storage);
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
		// Both permissions are now held, so the screen goes on to set the sound, and the test
		// waits until the default ringtone uri appears.
		assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null));

		// With both permissions already held, the second request goes straight through without
		// prompts.
		contextMenu(2, "Set as alarm sound");
		assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null));
	}

	@Test
	public void shareSendsTheTracksName() {
		screen = open();
		contextMenu(1, "Share");
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text names the long-pressed row's track.
		assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theOptionsMenuSharesStopsAndGoesToTheCurrentTrack() {
		playTrackTwo();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		// Going to the current track while one plays shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		assertTrue(host.await(() -> player().isStopped()));
		// Once stopped, the play button is back.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void refreshExpandsAFeedIntoItsEpisodes() {
		// The feed holds two episodes, each with an enclosure url.
		server.serve("/feed.xml", "application/rss+xml", ("<rss><channel>"
				+ "<item><title>Episode 1</title><enclosure url=\"http://localhost/e1.mp3\"/></item>"
				+ "<item><title>Episode 2</title><enclosure url=\"http://localhost/e2.mp3\"/></item>"
				+ "</channel></rss>").getBytes(), 500);
		// The playlist becomes one plain track and one podcast feed, the four arrays matched by
		// index.
		TestArrays.ARRAYS.put(R.array.Audio467786_track_files, new String[] {"track1.rtttl", server.url("/feed.xml")});
		TestArrays.ARRAYS.put(R.array.Audio467786_track_titles, new String[] {"Track 1", "Feed"});
		TestArrays.ARRAYS.put(R.array.Audio467786_track_descriptions, new String[] {"", ""});
		TestArrays.ARRAYS.put(R.array.Audio467786_track_types, new String[] {"audio", "podcast"});
		screen = open();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertNotNull(refresh);
		// The refresh item carries an action view while the feed is fetched and loses it when
		// done; the list then holds the track plus the feed's two episodes.
		assertTrue(host.await(() -> refresh.getActionView() != null));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(host.await(() -> refresh.getActionView() == null && list.getAdapter() != null
				&& list.getAdapter().getItemCount() == 3));
		// Row 2 is the second episode, after Track 1 and Episode 1.
		assertEquals("Episode 2", ((TextView) row(2)).getText().toString());

		// A manual refresh runs the same cycle again.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertTrue(host.await(() -> refresh.getActionView() != null));
		assertTrue(host.await(() -> refresh.getActionView() == null));
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrackOnce() {
		host.bind(AudioService.class);
		// AutoPlayTrack is a zero-based position, so 2 plays the third track.
		ActivityController<Audio467786> controller = Robolectric.buildActivity(Audio467786.class,
				new Intent(host.app, Audio467786.class).putExtra("AutoPlayTrack", 2)).setup();
		assertTrue(host.await(() -> player().isPlaying()));
		assertEquals("Track 3", player().getNowPlayingText());
		// Stops playback through the intent action the player names with getStopAction.
		host.app.startService(new Intent(player().getStopAction(), null, host.app, AudioService.class));
		assertTrue(host.await(() -> player().isStopped()));
		// Cycling the screen through pause, stop, start and resume must not act on the extra
		// again; the 500 ms wait on a condition that never holds only lets time pass.
		controller.pause().stop().start().resume();
		host.await(() -> false, 500);
		assertTrue(player().isStopped());
	}
}
