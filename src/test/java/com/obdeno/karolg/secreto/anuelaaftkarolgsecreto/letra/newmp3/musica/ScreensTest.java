/*
 * Runs the same two tests on four screens, each given by its launcher title, its files, titles,
 * descriptions and types array ids, and a lambda that reads where the screen records a stream
 * whose stats failed. Host opens each screen from the launcher. setUp starts two LocalServers, one
 * later serving a stats page and one to which nothing is added. tearDown pauses and stops the
 * screen, closes both servers and empties TestArrays.ARRAYS, so arrays swapped for one parameter
 * do not reach the next. Track info is reached through a row's long-press menu and awaited,
 * because the info dialog shows only after its lookup.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/**
 * The screens besides the first (whose jobs Audio467786Test tries one by one), each opened from
 * the launcher: it plays a track, and its track info comes through its helper classes (for
 * Audio467790, Audio467790_TrackInfoDownloadListener for a stream's stats and
 * Audio467790_TrackInfoLoadedCallback for an asset's tags; for Audio467798,
 * TrackInfoDownloadListener and TrackInfoLoadedCallback).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class ScreensTest {
	/**
	 * The name pattern {0} labels each run with its screen title; Playlist C's lambda reads
	 * failedInfoUrl, where the others read lastBadHtml.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Playlist B", new int[] {R.array.Audio467790_track_files, R.array.Audio467790_track_titles,
						R.array.Audio467790_track_descriptions, R.array.Audio467790_track_types},
						(Function<Activity, String>) screen -> ((Audio467790) screen).lastBadHtml},
				{"Playlist C", new int[] {R.array.Audio467798_track_files, R.array.Audio467798_track_titles,
						R.array.Audio467798_track_descriptions, R.array.Audio467798_track_types},
						(Function<Activity, String>) screen -> ((Audio467798) screen).failedInfoUrl},
				{"Playlist D", new int[] {R.array.Audio467801_track_files, R.array.Audio467801_track_titles,
						R.array.Audio467801_track_descriptions, R.array.Audio467801_track_types},
						(Function<Activity, String>) screen -> ((Audio467801) screen).lastBadHtml},
				{"Playlist E", new int[] {R.array.Audio467803_track_files, R.array.Audio467803_track_titles,
						R.array.Audio467803_track_descriptions, R.array.Audio467803_track_types},
						(Function<Activity, String>) screen -> ((Audio467803) screen).lastBadHtml},
		});
	}

	/**
	 * The launcher entry that host.open taps to reach the screen.
	 */
	private final String title;
	/** The screen's files, titles, descriptions and track types arrays. */
	private final int[] arrays;
	/** The stream address whose stats failed, as the screen remembers it. */
	private final Function<Activity, String> badUrl;
	private final Host host = new Host();
	private Activity screen;
	private LocalServer server;
	/** A stream server whose stats page is missing. */
	private LocalServer silent;

	/**
	 * The runner calls this once per row of screens, in the row's order.
	 */
	public ScreensTest(String title, int[] arrays, Function<Activity, String> badUrl) {
		this.title = title;
		this.arrays = arrays;
		this.badUrl = badUrl;
	}

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		silent = new LocalServer();
	}

	@After
	public void tearDown() {
		leave();
		server.close();
		silent.close();
		// ARRAYS is static and shared by every test in the run, so it must be emptied after each
		// one.
		TestArrays.ARRAYS.clear();
	}

	/** Stops the screen, so its receivers hear no broadcast of a later test (local broadcasts outlive a test). */
	private void leave() {
		if (screen != null) {
			Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
			// Pause comes before stop, as in the activity lifecycle; clearing screen makes a
			// second call do nothing, as happens in tearDown after trackInfo.
			instrumentation.callActivityOnPause(screen);
			instrumentation.callActivityOnStop(screen);
			screen = null;
		}
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a row that is not laid out; these tests
		// use only positions 0 to 2 of three rows.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Opens the screen, picks Track info in the row's context menu and gives the info dialog once
	 * it shows. Each lookup gets a screen of its own, because the host prepares a screen's dialog
	 * only the first time it shows.
	 */
	private Dialog trackInfo(int position) {
		// Stops any screen from an earlier lookup before a fresh one opens.
		leave();
		screen = host.open(host.launch(), title);
		row(position).performLongClick();
		// The context menu is a platform AlertDialog whose first entry must be Track info.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", entries.getItemAtPosition(0).toString());
		entries.performItemClick(entries.getChildAt(0), 0, 0);
		// The info dialog is the support-library AlertDialog, which is how this wait tells it from
		// the menu that is still latest until it appears.
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void aTapOnTrackThreePlaysIt() {
		screen = host.open(host.launch(), title);
		// ARRAYS is empty here, so the three rows and the title Track 3 come from the app's own
		// arrays.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Track 3", ((TextView) row(2)).getText().toString());
		row(2).performClick();
		AudioService player = host.service(AudioService.class);
		// Polled rather than asserted at once, so playing may begin after the tap returns.
		assertTrue(host.await(() -> player.isPlaying()));
		assertEquals("Track 3", player.getNowPlayingText());
		assertEquals("Track 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAStreamsStatsOrJustTheEntry() {
		// Every file descriptor maps to the key asset, so the metadata added next answers whatever
		// asset the screen's retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Only the album is set, which is why the artist view is expected to be hidden.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		// The stats are served at /7.html on the stream's server, where the screen's lookup must
		// find them. The fields trace to the text below: 12 listeners, status 1 read as online, 40
		// peak, 100 maximum, 9 unique, 128 kbps, then the song title.
		server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Some Band - A Song</body></html>");
		// Entry 0 is an asset, entry 1 a stream with stats, and entry 2 a stream on the server
		// that serves no stats page.
		TestArrays.ARRAYS.put(arrays[0], new String[] {"track1.rtttl", server.url("/stream"), silent.url("/stream")});
		TestArrays.ARRAYS.put(arrays[1], new String[] {"Track 1", "Radio", "Quiet radio"});
		TestArrays.ARRAYS.put(arrays[2], new String[] {"", "A stream", "Another stream"});
		TestArrays.ARRAYS.put(arrays[3], new String[] {"audio", "stream", "stream"});
		Dialog info = trackInfo(0);
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		info = trackInfo(1);
		String eol = System.getProperty("line.separator");
		// The screen joins the entry title and the song title with a blank line between them,
		// using the platform line separator.
		assertEquals("Radio" + eol + eol + "Some Band - A Song", text(info, R.id.title_text));
		assertEquals("The stream is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
				+ "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("A stream", text(info, R.id.description_text));

		info = trackInfo(2);
		assertEquals("Quiet radio", text(info, R.id.title_text));
		// With no stats, the stats view is hidden, but the description still shows, and the screen
		// has recorded the silent server's address.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Another stream", text(info, R.id.description_text));
		assertEquals(silent.url("/stream"), badUrl.apply(screen));
	}
}
