/*
 * Runs the same playlist service tests against each of five screen-specific PlaylistManager
 * classes. Each run gets the manager class, the static setter and getter of the playlist it works
 * on, and an action and broadcast prefix built from the screen name; extras share one prefix.
 * Intents queued with startService run only inside Host.await, in the order sent, so a later
 * broadcast shows that earlier intents were handled. setUp starts a LocalServer for feeds and
 * listens for the manager's five broadcasts. tearDown clears the playlist so that the next run
 * starts without one.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Each screen's playlist service, driven by intents as the screens drive it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class PlaylistManagerTest {
	/**
	 * Unlike actions and broadcasts, extra keys carry no screen name.
	 */
	private static final String EXTRA = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.PlaylistManager.extra.";
	private static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The fifth manager exposes its playlist as the loaded playlist, under other method names.
		return Arrays.asList(new Object[][] {
				{"Audio467786", Audio467786_PlaylistManager.class,
						(Consumer<Playlist>) Audio467786_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio467786_PlaylistManager::getCurrentPlaylist},
				{"Audio467790", Audio467790_PlaylistManager.class,
						(Consumer<Playlist>) Audio467790_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio467790_PlaylistManager::getCurrentPlaylist},
				{"Audio467798", Audio467798_PlaylistManager.class,
						(Consumer<Playlist>) Audio467798_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio467798_PlaylistManager::getCurrentPlaylist},
				{"Audio467801", Audio467801_PlaylistManager.class,
						(Consumer<Playlist>) Audio467801_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio467801_PlaylistManager::getCurrentPlaylist},
				{"Audio467803", Audio467803_PlaylistManager.class,
						(Consumer<Playlist>) Audio467803_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audio467803_PlaylistManager::getLoadedPlaylist},
		});
	}

	private final String prefix;
	private final Class<? extends Service> manager;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final Host host = new Host();
	private LocalServer server;
	private List<Intent> received;

	public PlaylistManagerTest(String screen, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
			Supplier<Playlist> getPlaylist) {
		this.prefix = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica." + screen + ".PlaylistManager.";
		this.manager = manager;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
	}

	@Before
	public void setUp() throws Exception {
		server = new LocalServer();
		received = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	@After
	public void tearDown() {
		server.close();
		// The playlist is held statically by the manager class, so without this it would outlive
		// the test.
		setPlaylist.accept(null);
	}

	/**
	 * Takes file and type pairs: ("a.ogg", "audio", "b.ogg", "audio") gives files a.ogg and b.ogg
	 * with types audio and audio. Titles stay Track 1 to 3 and descriptions three empty strings,
	 * whatever the number of files.
	 */
	private Playlist screenList(String... filesAndTypes) {
		String[] files = new String[filesAndTypes.length / 2], types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = filesAndTypes[2 * i];
			types[i] = filesAndTypes[2 * i + 1];
		}
		TestArrays.ARRAYS.put(FILES, files);
		TestArrays.ARRAYS.put(TITLES, new String[] {"Track 1", "Track 2", "Track 3"});
		TestArrays.ARRAYS.put(DESCRIPTIONS, new String[] {"", "", ""});
		TestArrays.ARRAYS.put(TYPES, types);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app)
				.fromResources(host.app, FILES, TITLES, DESCRIPTIONS, TYPES);
		builder.playlistId = "list";
		return builder.build();
	}

	/**
	 * Only builds the intent; callers pass it to startService.
	 */
	private Intent send(String action, String filename) {
		Intent intent = new Intent(prefix + "action." + action, null, host.app, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/** An expand of the screen's track arrays. */
	private Intent expand(String filename) {
		return send("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", FILES)
				.putExtra(EXTRA + "TITLES_RES_ID", TITLES).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
	}

	/**
	 * Waits for a broadcast of that action and returns the first one; on failure the message lists
	 * everything received.
	 */
	private Intent await(String broadcast) {
		assertTrue("no " + broadcast + " in " + received, host.await(() -> received.stream()
				.anyMatch(intent -> intent.getAction().equals(prefix + "broadcast." + broadcast))));
		return received.stream().filter(intent -> intent.getAction().equals(prefix + "broadcast." + broadcast))
				.findFirst().get();
	}

	@Test
	public void saveThenLoadGivesTheSameTracks() {
		setPlaylist.accept(screenList("a.ogg", "audio", "b.ogg", "audio", "c.ogg", "audio"));
		host.app.startService(send("SAVE", "list.json"));
		await("PLAYLIST_SAVED");
		setPlaylist.accept(null);
		// A maximum age of 0 still loads the file that was just saved.
		host.app.startService(send("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("list", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = getPlaylist.get();
		assertEquals(3, loaded.size());
		assertEquals("c.ogg", loaded.getUri(2));
		assertEquals("Track 2", loaded.getItem(1).title);
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		host.app.startService(send("LOAD", "missing.json"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void fileOlderThanTheMaximumAgeIsStale() throws Exception {
		setPlaylist.accept(screenList("a.ogg", "audio"));
		host.app.startService(send("SAVE", "old.json"));
		await("PLAYLIST_SAVED");
		// 50 ms of wall time, more than the 20 ms maximum age below, so the saved file counts as
		// stale.
		Thread.sleep(50);
		host.app.startService(send("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 20L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandPutsTheFeedsEpisodesInItsPlaceAndSaves() {
		server.serve("/feed.xml", "application/rss+xml", "<rss><channel><title>Feed</title>"
				+ "<item><title>Episode 1</title><enclosure url=\"http://localhost/e1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 2</title><enclosure url=\"http://localhost/e2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>");
		// The feed is the middle of three entries.
		Playlist base = screenList("a.ogg", "audio", server.url("/feed.xml"), "podcast", "c.ogg", "audio");
		setPlaylist.accept(base);
		AudioService player = host.service(AudioService.class);
		player.setPlaylist(base);
		host.app.startService(expand("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("list", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = getPlaylist.get();
		// The feed's two episodes replace its one entry, 3 - 1 + 2 = 4, in the order a.ogg,
		// Episode 1, e2.mp3, c.ogg.
		assertEquals(4, expanded.size());
		assertEquals("a.ogg", expanded.getUri(0));
		assertEquals("Episode 1", expanded.getItem(1).title);
		assertEquals("http://localhost/e2.mp3", expanded.getUri(2));
		assertEquals("c.ogg", expanded.getUri(3));
		assertEquals("expanded.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The manager also hands the expanded list, as the same object, to the AudioService it
		// shares with the screen.
		assertTrue(host.await(() -> player.getPlaylist() == expanded));
	}

	@Test
	public void aFileThatIsNotAPlaylistIsALoadError() throws Exception {
		// A file in app storage that holds no playlist data.
		try (OutputStream out = host.app.openFileOutput("notes.json", Context.MODE_PRIVATE)) {
			out.write("some notes".getBytes(StandardCharsets.UTF_8));
		}
		host.app.startService(send("LOAD", "notes.json"));
		assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void anExpandAfterACancelIsReportedCancelledOnce() {
		setPlaylist.accept(screenList("a.ogg", "audio"));
		// The cancel comes first, with no expansion running, and the expand that follows it
		// reports the cancel.
		host.app.startService(send("CANCEL", null));
		host.app.startService(expand(""));
		// The save runs after the cancel and the expand, so its broadcast shows both were handled
		// before the errors are counted.
		host.app.startService(send("SAVE", "list.json"));
		await("PLAYLIST_SAVED");
		// Exactly one ERROR broadcast, with status CANCELLED_EXPANDING.
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), received.stream()
				.filter(intent -> intent.getAction().equals(prefix + "broadcast.ERROR"))
				.map(intent -> intent.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList()));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// The answer to this feed is held for 5000 ms, which keeps the expansion busy.
		server.serve("/slow.xml", "application/rss+xml", "<rss/>".getBytes(), 5000);
		setPlaylist.accept(screenList(server.url("/slow.xml"), "podcast"));
		host.app.startService(expand(""));
		// Runs the expand now, so its feed request goes out before the cancel is queued.
		host.startServices();
		// Waits until the request has reached the server, so the cancel meets an expansion that is
		// in progress.
		assertTrue(server.delayedRequest.await(5, java.util.concurrent.TimeUnit.SECONDS));
		host.app.startService(send("CANCEL", null));
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
	}
}
