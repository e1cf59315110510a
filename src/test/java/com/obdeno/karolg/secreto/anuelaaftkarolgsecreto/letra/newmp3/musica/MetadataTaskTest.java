/*
 * Checks the three track-info tasks and ShoutcastStats parsing. Each task reports to a listener
 * whose calls go through note, which checks they arrive on the main thread and records them in
 * order. Host.await idles the looper until a result arrives. Stream stats come from a LocalServer
 * page, and file tags are planted in ShadowMediaMetadataRetriever under the same data source the
 * task opens.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The track info lookups as the screens start them: a live stream's server stats, and an asset's
 * or a local file's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	private final Host host = new Host();
	private final LocalServer server;
	/** What the listeners got, in order; each must come on the main thread. */
	private final List<Object> results = new CopyOnWriteArrayList<Object>();

	public MetadataTaskTest() throws Exception {
		server = new LocalServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void note(Object result) {
		assertSame(Looper.getMainLooper(), Looper.myLooper());
		results.add(result);
	}

	/** Runs the task as the screens do and waits for its stats. */
	private ShoutcastStats statsOf(String streamUri) {
		// Errors are noted as the url and code; the wait ends only at a ShoutcastStats, so after
		// an error the last result is the stats given along with it.
		new OnlineMetadataTask(new DownloadHost.DownloadListener() {
			@Override
			public void onResult(ShoutcastStats stats) {
				note(stats);
			}

			@Override
			public void onError(String url, int errorCode) {
				note(url + " " + errorCode);
			}
		}).execute(new String[] {streamUri});
		assertTrue(host.await(() -> results.stream().anyMatch(result -> result instanceof ShoutcastStats)));
		return (ShoutcastStats) results.get(results.size() - 1);
	}

	/** The file's tags, as the host's media framework reads them. */
	private static void tags(DataSource source, String title, String artist, String album, String year) {
		// Tags are keyed by data source, so a task that reads any other source finds none; null
		// values stand for absent tags.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	private TrackInfo await() {
		assertTrue(host.await(() -> !results.isEmpty()));
		// The first result noted; a task that read no tags gives null here.
		return (TrackInfo) results.get(0);
	}

	@Test
	public void onlineTaskGivesTheStreamServersStats() {
		// The stats page is served at /7.html on the stream's host while the task is given
		// /stream. The fields in order are current listeners 12, status 1, peak 40, max 100,
		// unique 9 and bitrate 128, followed by the song title.
		server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Some Band - A Song</body></html>");
		ShoutcastStats stats = statsOf(server.url("/stream"));
		// Only onResult was called, with no onError before it.
		assertEquals(1, results.size());
		assertEquals(12, stats.currentListeners);
		assertEquals(1, stats.serverStatus);
		assertEquals(40, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(9, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		assertEquals("Some Band - A Song", stats.getSongTitle());
	}

	@Test
	public void aPageThatHoldsNoStatsGivesErrorAndNone() {
		server.serve("/7.html", "text/html", "<html><body>It works!</body></html>");
		assertSame(ShoutcastStats.none(), statsOf(server.url("/stream")));
		// A page without stats gives error -3, which is noted before the none result.
		assertEquals(server.url("/stream") + " -3", results.get(0));
	}

	@Test
	public void aServerWithoutAStatsPageGivesErrorMinusOne() {
		// No path is served here, so the stats request gets HttpServer's 404 answer and the task
		// reports -1.
		assertSame(ShoutcastStats.none(), statsOf(server.url("/stream")));
		assertEquals(server.url("/stream") + " -1", results.get(0));
	}

	@Test
	public void assetTaskGivesTheAssetsTags() throws Exception {
		AssetFileDescriptor asset = host.app.getAssets().openFd("track1.rtttl");
		// The asset's tags are keyed by its descriptor, start offset and length, the same triple
		// the task opens.
		tags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), "Tone", null, null, "1999");
		new AssetMetadataTask(this::note).execute(new AssetFileDescriptor[] {asset});
		TrackInfo info = await();
		assertEquals("Tone", info.title);
		assertNull(info.artist);
		assertNull(info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void localFileTaskGivesTheFilesTags() throws Exception {
		String path = File.createTempFile("song", ".mp3").getPath();
		tags(DataSource.toDataSource(path), "A Song", "Some Band", "An Album", "2004");
		new LocalFileMetadataTask(this::note).execute(new String[] {path});
		TrackInfo info = await();
		assertEquals("A Song", info.title);
		assertEquals("Some Band", info.artist);
		assertEquals("An Album", info.album);
		assertEquals("2004", info.year);
	}

	@Test
	public void aFileWithoutTagsGivesNull() throws Exception {
		new LocalFileMetadataTask(this::note).execute(new String[] {File.createTempFile("song", ".mp3").getPath()});
		assertNull(await());
	}

	@Test
	public void parseReadsTheBodyOfAStatsPage() {
		ShoutcastStats stats = ShoutcastStats.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<BODY>3, 0, 5, 32, 2, 64, Band, The - Song, Part 2\n</BODY></HTML>");
		assertEquals(3, stats.currentListeners);
		assertEquals(0, stats.serverStatus);
		assertEquals(64, stats.bitrate);
		assertEquals("Band, The - Song, Part 2", stats.getSongTitle());
		// A trailing comma after six fields gives an empty title, not none.
		assertEquals("", ShoutcastStats.parse("<html><body>0,1,0,32,0,128,</body></html>").getSongTitle());
	}

	@Test
	public void parseGivesNoneForFieldsThatAreNotNumbersOrTooFew() {
		assertSame(ShoutcastStats.none(), ShoutcastStats.parse("<html><body>0,1,0,many,0,128,Song</body></html>"));
		// Five fields are too few to give stats.
		assertSame(ShoutcastStats.none(), ShoutcastStats.parse("<html><body>0,1,0,32,0</body></html>"));
	}
}
