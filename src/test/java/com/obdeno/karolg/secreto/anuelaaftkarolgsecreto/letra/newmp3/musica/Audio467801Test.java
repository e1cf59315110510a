package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The fourth screen, opened from the launcher. The rules it shares with the first screen are
 * tested in Audio467786Test; here it plays a track, and shows track info through its helper
 * classes: an asset's tags through Audio467801$17, a live stream's stats through Audio467801$16,
 * which also shows only the title when the stream's server has no stats page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class Audio467801Test {
	private final Host host = new Host();
	private Activity screen;
	private LocalServer server;
	private LocalServer silentServer;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		silentServer = new LocalServer();
	}

	@After
	public void tearDown() {
		server.close();
		silentServer.close();
		TestArrays.ARRAYS.clear();
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void aTapOnTrackTwoPlaysIt() {
		screen = host.open(host.launch(), "Playlist D");
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Track 2", ((TextView) row(1)).getText().toString());
		row(1).performClick();
		assertTrue(host.await(() -> host.service(AudioService.class).isPlaying()));
		assertEquals("Track 2", host.service(AudioService.class).getNowPlayingText());
		assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	/**
	 * Opens the screen and picks Track info on the row. The screen is opened anew each time:
	 * Robolectric prepares a dialog only the first time it is shown.
	 */
	private Dialog trackInfo(int position) {
		screen = host.open(host.launch(), "Playlist D");
		row(position).performLongClick();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", entries.getItemAtPosition(0).toString());
		entries.performItemClick(entries.getChildAt(0), 0, 0);
		assertTrue(host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsTagsStreamStatsOrJustTheTitle() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Some Band - A Song</body></html>");
		// The silent server serves no stats page.
		TestArrays.ARRAYS.put(R.array.Audio467801_track_files, new String[] {"track2.rtttl", server.url("/stream"), silentServer.url("/stream")});
		TestArrays.ARRAYS.put(R.array.Audio467801_track_titles, new String[] {"Track 2", "Radio", "Quiet Radio"});
		TestArrays.ARRAYS.put(R.array.Audio467801_track_descriptions, new String[] {"A tone", "A live stream", "Another stream"});
		TestArrays.ARRAYS.put(R.array.Audio467801_track_types, new String[] {"audio", "stream", "stream"});

		Dialog info = trackInfo(0);
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A tone", text(info, R.id.description_text));

		info = trackInfo(1);
		String eol = System.getProperty("line.separator");
		assertEquals("Radio" + eol + eol + "Some Band - A Song", text(info, R.id.title_text));
		assertEquals("The stream is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
				+ "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		info = trackInfo(2);
		assertEquals("Quiet Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Another stream", text(info, R.id.description_text));
	}
}
