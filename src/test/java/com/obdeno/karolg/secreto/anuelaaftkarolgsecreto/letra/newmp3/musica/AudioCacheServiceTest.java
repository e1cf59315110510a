/*
 * Each test starts the service with intents whose action, extra and broadcast names are built on
 * PREFIX, serves files from a LocalServer, and records the service's local broadcasts in received
 * to check what it reports. Some tests also call the service's methods directly, such as
 * setCurrent, cancelDownload and getItem, to set up or read its state.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache service, driven by intents as the screens drive it, with its downloader and
 * cache file services run as the system runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.";
	/**
	 * The tests only compare these bytes with the downloaded file; they are never played as audio.
	 */
	private static final byte[] SONG = "ID3 not really a song, but bytes all the same".getBytes();

	private final Host host = new Host();
	private LocalServer server;
	private List<Intent> received;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = new LocalServer().serve("/song.mp3", "audio/mpeg", SONG, 0).serve("/page", "text/html", "<html/>");
		// Collects the six broadcast kinds the tests look for.
		received = host.listen(PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.LOADED",
				PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.SAVED",
				PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Intent action(String name, String extra, String value) {
		return new Intent(PREFIX + "AudioCache.action." + name, null, host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra." + extra, value);
	}

	/**
	 * Returns the first broadcast of that name, so a test that expects a second one counts them
	 * instead.
	 */
	private Intent await(String broadcast) {
		assertTrue("no " + broadcast + " in " + received, host.await(() -> received.stream()
				.anyMatch(intent -> intent.getAction().equals(PREFIX + "AudioCache.broadcast." + broadcast))));
		return received.stream().filter(intent -> intent.getAction().equals(PREFIX + "AudioCache.broadcast." + broadcast))
				.findFirst().get();
	}

	private File download(String url) throws Exception {
		host.app.startService(action("DOWNLOAD", "FROM_URI", url));
		Intent downloaded = await("DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
		// The broadcast echoes the source url and names the file it wrote.
		return new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
	}

	@Test
	public void downloadPutsTheFileInTheCacheFolder() throws Exception {
		File file = download(server.url("/song.mp3"));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		// The file sits directly in the cache folder named by AudioCacheMap.EMPTY.
		assertEquals(new File(AudioCacheMap.EMPTY.getCacheDir()), file.getParentFile());
		assertTrue(cache.isCached(server.url("/song.mp3")));
		// Asked again, the cached file is announced and the download notification goes.
		host.app.startService(action("DOWNLOAD", "FROM_URI", server.url("/song.mp3")));
		host.startServices();
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		File file = download(server.url("/song.mp3"));
		host.app.startService(action("DELETE", "FROM_URI", server.url("/song.mp3")));
		assertEquals(file.getPath(), await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(file.exists());
	}

	@Test
	public void saveCacheThenLoadCacheRestoresTheMap() throws Exception {
		cache.setCurrent("audio_cache.dat");
		File file = download(server.url("/song.mp3"));
		// An empty file name means the current map file, which the SAVED broadcast then names.
		host.app.startService(action("SAVE_CACHE", "FILENAME", ""));
		assertEquals("audio_cache.dat", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

		// A new process: no map in memory.
		host.destroy(AudioCacheService.class);
		AudioCacheService.putCache("audio_cache.dat", null);
		cache = host.service(AudioCacheService.class);
		host.app.startService(action("LOAD_CACHE", "FILENAME", "audio_cache.dat"));
		assertTrue(host.await(() -> AudioCacheService.getCache("audio_cache.dat") != null));
		cache.setCurrent("audio_cache.dat");
		assertTrue(cache.isCached(server.url("/song.mp3")));
		assertEquals(file.getPath(), cache.getFilePath(server.url("/song.mp3")));
		// An empty name loads the current map, and LOADED reports its name.
		host.app.startService(action("LOAD_CACHE", "FILENAME", ""));
		assertEquals("audio_cache.dat", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
		cache.setCurrent("audio_cache.dat");
		String url = server.url("/song.mp3");
		download(url);
		// Called directly, with start ids 1 and 2 here and below, instead of through startService.
		cache.onStartCommand(action("SAVE_CACHE", "FILENAME", ""), 0, 1);
		// The saver writes the file; its reply waits on the main thread while the entry changes.
		host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
		Thread.sleep(5);
		cache.setStatus(url, CacheItem.CacheStatus.PAUSED);
		await("SAVED");
		// Saving only if changed still saves, so the change made during the first save was not
		// counted as saved.
		cache.onStartCommand(action("SAVE_CACHE", "FILENAME", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertTrue(host.await(() -> received.stream()
				.filter(intent -> intent.getAction().equals(PREFIX + "AudioCache.broadcast.SAVED")).count() == 2));
	}

	@Test
	public void aUrlThatFailsGivesError() {
		// The path is not served, and the error message carries the 404 status; the item stays in
		// the cache map with status ERROR.
		host.app.startService(action("DOWNLOAD", "FROM_URI", server.url("/missing.mp3")));
		assertTrue(await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(server.url("/missing.mp3")).status);
	}

	@Test
	public void aRefusedMimeTypeIsNotKept() {
		host.app.startService(action("DOWNLOAD", "FROM_URI", server.url("/page")));
		assertTrue(await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
		// The refused download leaves no file at the path the cache gives for it.
		assertFalse(new File(cache.getFilePath(server.url("/page"))).exists());
	}

	@Test
	public void cancelStopsADownloadUnderWay() throws Exception {
		// A slow answer keeps the download under way long enough to cancel it; the latch waits up
		// to 5 s for the request to reach the server.
		server.serve("/slow.mp3", "audio/mpeg", SONG, 5000);
		String url = server.url("/slow.mp3");
		host.app.startService(action("DOWNLOAD", "FROM_URI", url));
		host.startServices();
		assertTrue(server.delayedRequest.await(5, TimeUnit.SECONDS));
		cache.cancelDownload(url);
		assertTrue(host.await(() -> cache.getItem(url).status == CacheItem.CacheStatus.CANCELLED));
		assertFalse(new File(cache.getFilePath(url)).exists());
	}
}
