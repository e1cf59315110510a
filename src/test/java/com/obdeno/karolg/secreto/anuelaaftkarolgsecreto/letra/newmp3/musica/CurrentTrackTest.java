/*
 * Runs the same three scenarios on each of five screens; a screen is given by its launcher title
 * and the ids of its four track arrays. Each test fills those arrays in TestArrays.ARRAYS and
 * opens the screen from the launcher through Host, which also binds the shared AudioService. It
 * then drives rows of the screen's RecyclerView. A LocalServer serves the feed that a podcast row
 * expands into episodes. tearDown pauses and stops the screen, closes the server and empties the
 * arrays, so nothing carries into the next run.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * On each of the five screens, opened from the launcher: Go to current track, the playback
 * notification of a list that the screen's playlist service expanded, and a rotation while an
 * asset's track info is read and that list reloads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class CurrentTrackTest {
	/**
	 * {0} names each run by its launcher title.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Playlist A", new int[] {R.array.Audio467786_track_files, R.array.Audio467786_track_titles,
						R.array.Audio467786_track_descriptions, R.array.Audio467786_track_types}},
				{"Playlist B", new int[] {R.array.Audio467790_track_files, R.array.Audio467790_track_titles,
						R.array.Audio467790_track_descriptions, R.array.Audio467790_track_types}},
				{"Playlist C", new int[] {R.array.Audio467798_track_files, R.array.Audio467798_track_titles,
						R.array.Audio467798_track_descriptions, R.array.Audio467798_track_types}},
				{"Playlist D", new int[] {R.array.Audio467801_track_files, R.array.Audio467801_track_titles,
						R.array.Audio467801_track_descriptions, R.array.Audio467801_track_types}},
				{"Playlist E", new int[] {R.array.Audio467803_track_files, R.array.Audio467803_track_titles,
						R.array.Audio467803_track_descriptions, R.array.Audio467803_track_types}},
		});
	}

	private final String title;
	/** The screen's files, titles, descriptions and track types arrays. */
	private final int[] arrays;
	private final Host host = new Host();
	private Activity screen;
	private LocalServer server;

	public CurrentTrackTest(String title, int[] arrays) {
		this.title = title;
		this.arrays = arrays;
	}

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
	}

	/** Stops the screen, so its receivers hear no broadcast of a later test. */
	@After
	public void tearDown() {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(screen);
		instrumentation.callActivityOnStop(screen);
		server.close();
		TestArrays.ARRAYS.clear();
	}

	/**
	 * Registers the screen's four arrays; descriptions are all empty and sized to files, so every
	 * array has one entry per track.
	 */
	private void tracks(String[] files, String[] titles, String[] types) {
		TestArrays.ARRAYS.put(arrays[0], files);
		TestArrays.ARRAYS.put(arrays[1], titles);
		String[] descriptions = new String[files.length];
		Arrays.fill(descriptions, "");
		TestArrays.ARRAYS.put(arrays[2], descriptions);
		TestArrays.ARRAYS.put(arrays[3], types);
	}

	/** The row at that position, or null while it is out of view. */
	private TextView row(int position) {
		// findViewHolderForAdapterPosition gives null when the position has no laid-out holder,
		// and the tests await on that to tell when a row has scrolled in or out.
		RecyclerView.ViewHolder holder = ((RecyclerView) screen.findViewById(R.id.recycler))
				.findViewHolderForAdapterPosition(position);
		return holder == null ? null : (TextView) holder.itemView;
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() {
		// Thirty rows are more than the list shows at once, so row 29 starts out of view and has
		// to be scrolled to.
		String[] files = new String[30], titles = new String[30], types = new String[30];
		for (int i = 0; i < 30; i++) {
			files[i] = "track1.rtttl";
			titles[i] = "Track " + (i + 1);
			types[i] = "audio";
		}
		tracks(files, titles, types);
		screen = host.open(host.launch(), title);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Before any play the menu item only shows a toast; reset clears it, so the count checked
		// at the end covers only later toasts.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		list.scrollToPosition(29);
		assertTrue(host.await(() -> row(29) != null));
		row(29).performClick();
		AudioService player = host.service(AudioService.class);
		// Row 29's title is "Track " + (29 + 1), hence Track 30.
		assertTrue(host.await(() -> player.isPlaying() && "Track 30".equals(player.getNowPlayingText())));
		list.scrollToPosition(0);
		// Waiting until row 29's holder is gone shows that the menu item, not a leftover view,
		// brings the row back.
		assertTrue(host.await(() -> row(29) == null));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertTrue(host.await(() -> row(29) != null));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void theNotificationOfAnExpandedListOpensTheScreen() throws Exception {
		// A one-item feed; the podcast row is replaced by its episode, so row 0 reads Episode 1
		// once the screen's playlist service has expanded the list.
		server.serve("/feed.xml", "application/rss+xml", "<rss><channel><item><title>Episode 1</title>"
				+ "<enclosure url=\"http://localhost/e1.mp3\"/></item></channel></rss>");
		tracks(new String[] {server.url("/feed.xml")}, new String[] {"Feed"}, new String[] {"podcast"});
		screen = host.open(host.launch(), title);
		assertTrue(host.await(() -> row(0) != null && "Episode 1".equals(row(0).getText().toString())));
		row(0).performClick();
		AudioService player = host.service(AudioService.class);
		assertTrue(host.await(() -> player.isPlaying()));
		// The foreground notification's content intent has to start the screen's own class, so
		// that a tap returns to this screen.
		shadowOf(player).getLastForegroundNotification().contentIntent.send();
		assertEquals(screen.getClass().getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRotationWhileAnAssetsInfoIsReadKeepsTheScreen() throws Exception {
		server.serve("/feed.xml", "application/rss+xml", "<rss><channel><item><title>Episode 1</title>"
				+ "<enclosure url=\"http://localhost/e1.mp3\"/></item></channel></rss>");
		tracks(new String[] {"track1.rtttl", server.url("/feed.xml")}, new String[] {"Track 1", "Feed"},
				new String[] {"audio", "podcast"});
		// tap is used rather than open because the activity is built here through a controller,
		// which recreate needs.
		Intent intent = host.tap(host.launch(), title);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		assertTrue(host.await(() -> row(1) != null && "Episode 1".equals(row(1).getText().toString())));
		// The asset's tags are still being read when the screen turns.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The long click on the asset row opens a dialog, and its first entry starts the info read
		// that the no-op executor holds.
		row(0).performLongClick();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		entries.performItemClick(entries.getChildAt(0), 0, 0);
		// recreate destroys and rebuilds the activity as a rotation does, with the read still
		// pending.
		screen = controller.recreate().get();
		// The system restores the screen's progress dialog, which Robolectric keeps no record of.
		screen.showDialog(3);
		// The rebuilt screen has to load the list again, with the feed still expanded into row 1.
		assertTrue(host.await(() -> row(1) != null && "Episode 1".equals(row(1).getText().toString())));
	}
}
