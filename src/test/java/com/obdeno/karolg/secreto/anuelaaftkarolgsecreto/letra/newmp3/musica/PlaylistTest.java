/*
 * Checks the rules Playlist keeps: which track types make a list expandable, how next and previous
 * move the current index under each repeat mode, that a shuffle visits every track once, and how
 * m3u and pls text becomes AudioItems. Each test first fills TestArrays.ARRAYS under the ids it
 * passes to Playlist, so the shadowed getStringArray answers with the test's own entries instead
 * of the app's arrays.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.List;

/**
 * The rules that the playlist services' expansion rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestArrays.class)
public class PlaylistTest {
	/**
	 * Used only as keys into ARRAYS, where the shadow looks them up; threeTracks passes FILES for
	 * files, titles and descriptions alike.
	 */
	private static final int FILES = 0x7f990001, TYPES = 0x7f990004;

	@Test
	public void onlyAFeedOrPlaylistFileEntryIsExpandable() {
		TestArrays.ARRAYS.put(FILES, new String[] {"a.ogg", "http://localhost/live", "http://localhost/feed.xml"});
		TestArrays.ARRAYS.put(TYPES, new String[] {"audio", "stream", "audio"});
		// The types are audio, stream, audio, so no entry is a podcast or playlist; a stream alone
		// does not make the list expandable.
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), TYPES, FILES));
		TestArrays.ARRAYS.put(TYPES, new String[] {"audio", "stream", "podcast"});
		// Only the third type changes, to podcast, and that one entry is enough.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), TYPES, FILES));
		TestArrays.ARRAYS.put(TYPES, new String[] {"audio", "playlist", "audio"});
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), TYPES, FILES));
	}

	/**
	 * Since FILES also serves as the titles and descriptions, each track's title is its file name;
	 * all three are plain audio entries.
	 */
	private static Playlist threeTracks() {
		TestArrays.ARRAYS.put(FILES, new String[] {"a.ogg", "b.ogg", "c.ogg"});
		TestArrays.ARRAYS.put(TYPES, new String[] {"audio", "audio", "audio"});
		return new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
				.fromResources(RuntimeEnvironment.getApplication(), FILES, FILES, FILES, TYPES).build();
	}

	@Test
	public void aTapMovesOnInEveryRepeatModeButTheEndOfATrackRepeatsOne() {
		Playlist playlist = threeTracks();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// The end of a track under ONE_TRACK keeps index 1 instead of moving on.
		playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		// A manual step from the last index, 2, gives -1, so ONE_TRACK does not wrap to the first
		// track.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void previousStopsAtTheFirstTrackUnlessAllTracksRepeat() {
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(0);
		// In the mode a new playlist starts in, previous at index 0 stays at 0.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, previous wraps from 0 to the last index, 2.
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist playlist = threeTracks();
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		// Shuffles from current index 2; the loop then follows next until it gives -1.
		playlist.shuffle();
		java.util.Set<Integer> played = new java.util.HashSet<Integer>();
		for (int index = playlist.getCurrentIndex(); index >= 0; index = playlist.getCurrentIndex()) {
			// Set.add returns false on a repeat, so with a size of 3 and an end at -1, each track
			// played exactly once and the order did not wrap.
			assertTrue(played.add(index));
			playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
		}
		assertEquals(3, played.size());
		Playlist other = threeTracks();
		// The other list was never shuffled, so its order differs; a list always matches itself.
		assertFalse(other.hasSameShuffleOrder(playlist));
		assertTrue(playlist.hasSameShuffleOrder(playlist));
	}

	@Test
	public void playlistFileEntriesResolveAgainstTheFileAndKeepTheirTitles() throws Exception {
		// The EXTINF title goes to the entry after it, and morning.mp3 resolves against the file's
		// folder /lists/. The blank line yields nothing, and the absolute URL is kept with the
		// default title Radio.
		List<AudioItem> m3u = Playlist.parsePlaylistFile(new URL("http://localhost/lists/radio.m3u"),
				"#EXTM3U\n#EXTINF:-1,Morning\nmorning.mp3\n\nhttp://other/evening.mp3\n", "Radio", "");
		assertEquals(2, m3u.size());
		assertEquals("http://localhost/lists/morning.mp3", m3u.get(0).uri);
		assertEquals("Morning", m3u.get(0).title);
		assertEquals("http://other/evening.mp3", m3u.get(1).uri);
		assertEquals("Radio", m3u.get(1).title);

		// In pls, File1 and Title1 pair up; NumberOfEntries, Length1 and Version add no entries.
		List<AudioItem> pls = Playlist.parsePlaylistFile(new URL("http://localhost/radio.pls"),
				"[playlist]\nNumberOfEntries=1\nFile1=http://localhost:8000/live\nTitle1=Live\nLength1=-1\nVersion=2\n", "Radio", "");
		assertEquals(1, pls.size());
		assertEquals("http://localhost:8000/live", pls.get(0).uri);
		assertEquals("Live", pls.get(0).title);
	}
}
