/*
 * Tests the playback service against a three-track playlist. setUp builds the playlist from string
 * arrays placed in TestArrays.ARRAYS, subscribes to the service's local broadcasts and binds the
 * service. Each test then sends start intents, which Host runs on its one cached instance. Time
 * moves only when the main looper is idled, so a track ends only once that clock passes the
 * one-second media length. Broadcasts pile up in received for the whole test, so a test that needs
 * to see a new one clears the list first.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The playback service, driven by intents and through its binder as the screens drive it. The
 * host's part: each source plays for a second, as ShadowMediaPlayer's media info says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.";
	/**
	 * Resource ids under which setUp registers the playlist's four arrays; fromResources is given
	 * these same ids.
	 */
	private static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;

	private final Host host = new Host();
	private AudioService service;
	private Playlist playlist;
	/**
	 * Every broadcast since setUp, in arrival order; got matches any of them, so an earlier
	 * broadcast of the same action also counts.
	 */
	private List<Intent> received;

	@Before
	public void setUp() {
		// Every source reports a 1000 ms duration and no preparation delay, so endOfTrack's 1001
		// ms idle always passes the end of a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		TestArrays.ARRAYS.put(FILES, new String[] {"/music/one.mp3", "/music/two.mp3", "/music/three.mp3"});
		TestArrays.ARRAYS.put(TITLES, new String[] {"Track 1", "Track 2", "Track 3"});
		TestArrays.ARRAYS.put(DESCRIPTIONS, new String[] {"", "", ""});
		TestArrays.ARRAYS.put(TYPES, new String[] {"audio", "audio", "audio"});
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app)
				.fromResources(host.app, FILES, TITLES, DESCRIPTIONS, TYPES);
		builder.playlistId = "list";
		playlist = builder.build();
		received = host.listen(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.TRACK_CHANGED",
				PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.POSITION_CHANGED",
				PREFIX + "broadcast.ERROR");
		// The binder's serviceReference gives the service for direct calls; send's intents go to
		// the instance that host.service cached here, since it keeps one per class.
		service = (AudioService) ((ServiceBinder<?>) host.service(AudioService.class)
				.onBind(new Intent(PREFIX + "audio.action.START", null, host.app, AudioService.class))).serviceReference.get();
		service.setPlaylist(playlist);
	}

	/**
	 * Queues a start and runs it at once through Host.startServices, so the service has handled
	 * the intent before send returns; only work it posted to the main looper may still be pending.
	 */
	private void send(String action, int trackIndex) {
		host.app.startService(new Intent(action, null, host.app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		host.startServices();
	}

	/**
	 * Awaiting isPlaying lets Host idle the looper until preparation has completed.
	 */
	private void playTrack(int index) {
		send(service.getPlayAction(), index);
		assertTrue(host.await(() -> service.isPlaying()));
	}

	private void endOfTrack() {
		// One millisecond past the 1000 ms duration, so the player's completion fires and the
		// service moves on by its repeat mode.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
	}

	private boolean got(String broadcast) {
		return received.stream().anyMatch(intent -> intent.getAction().equals(PREFIX + "broadcast." + broadcast));
	}

	@Test
	public void playOfTrackTwoPlaysItAndShowsItInTheNotification() {
		playTrack(1);
		assertTrue(got("TRACK_CHANGED"));
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals("Track 2", service.getCurrentItem().title);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Track 2", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
	}

	@Test
	public void pauseThenPlayResumesAndStopEndsTheNotification() {
		playTrack(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Actions that name no track are sent with -1 as the track index.
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		int position = service.getCurrentPosition();
		// Position follows the idled looper clock, so at least 400 ms have played.
		assertTrue(position >= 400);
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		// Play of the paused track resumes where it stopped rather than from 0.
		assertTrue(service.getCurrentPosition() >= position);
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
		// After stop the service reports a position of -1, not 0.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousMove() {
		playTrack(1);
		send(service.getNextAction(), -1);
		assertTrue(host.await(() -> service.isPlaying()));
		assertEquals("Track 3", service.getNowPlayingText());
		// From Track 3 (index 2), two previous steps go to index 1 and then 0; no await is needed
		// between them because send runs each start at once.
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		assertTrue(host.await(() -> service.isPlaying()));
		assertEquals("Track 1", service.getNowPlayingText());
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		// Index 2 is the last track; with the default repeat mode its end stops the service.
		playTrack(2);
		endOfTrack();
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playTrack(2);
		// ALL_TRACKS wraps from the last index back to index 0, so Track 1 plays.
		endOfTrack();
		assertTrue(host.await(() -> service.isPlaying()));
		assertEquals("Track 1", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Clearing received makes the TRACK_CHANGED awaited below come from this replay of Track
		// 1, not from an earlier change.
		received.clear();
		endOfTrack();
		assertTrue(host.await(() -> service.isPlaying() && got("TRACK_CHANGED")));
		assertEquals("Track 1", service.getNowPlayingText());
	}

	@Test
	public void seekToBroadcastsTheNewPosition() {
		playTrack(0);
		// 600 ms of the 1000 ms duration, so the seek lands inside the track.
		service.seekTo(600);
		assertTrue(host.await(() -> got("POSITION_CHANGED")));
		Intent moved = received.stream().filter(i -> i.getAction().endsWith("POSITION_CHANGED")).findFirst().get();
		assertEquals(600, moved.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
		assertEquals(600, service.getCurrentPosition());
	}

	@Test
	public void aSourceThatFailsToPrepareGivesError() {
		// This is index 1's source, so play of track 1 fails to prepare, and the error message
		// carries that track's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/two.mp3"), new IOException("unreadable"));
		send(service.getPlayAction(), 1);
		assertTrue(host.await(() -> got("ERROR")));
		Intent error = received.stream().filter(i -> i.getAction().endsWith("ERROR")).findFirst().get();
		assertEquals("Unable to play Track 2", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
