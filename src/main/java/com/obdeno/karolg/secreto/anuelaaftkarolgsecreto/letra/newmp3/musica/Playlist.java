/*
 * Holds one screen's track list, with a current index and a play order driven by the playlist and
 * repeat modes. Three nested helpers build it. PlaylistBuilder makes it straight from resource
 * arrays. PlaylistExpander fetches each podcast or playlist-file entry and replaces the entry with
 * the tracks it lists, with a cancel that breaks off the open connection. PlaylistFileLoader
 * writes and reads it as JSON in private storage, stamped with the save time. Its static parsers
 * turn RSS feeds and m3u/pls text into AudioItems.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track, and the order they play in. A screen builds it
 * from its resource arrays (PlaylistBuilder); a playlist manager expands it (PlaylistExpander)
 * and keeps it as a JSON file in the app's private storage (PlaylistFileLoader).
 */
public class Playlist {

	/**
	 * SHUFFLE walks the tracks through the order array. SEQUENTIAL walks them by index.
	 */
	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	/**
	 * ONE_TRACK holds the current track only when a track ends. ALL_TRACKS wraps at both ends of
	 * the order.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** Why the playlist moves on: a user's tap, or the end of the track that played. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * Shared by every playlist and created lazily by ensureInitialized.
	 */
	private static Random random;

	/**
	 * Identity for isSameAs, so a reload or expansion of the same list still matches.
	 */
	String id;
	String title;
	String folder;
	/** The screen that owns the playlist; the playback notification opens it. */
	String activityClassName;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Metadata that the playlist managers copy from a base list onto its expansion.
	long startTime;
	long timeout;
	long createdMillis;
	Context context;
	int resId;
	String description;
	String date;
	String creator;
	String image;
	String info;
	String annotation;
	String displayName;
	String author;
	String trackType;
	String metadata;

	/**
	 * A private copy made in the constructor; later changes to the caller's list do not reach it.
	 */
	private final List<AudioItem> items;
	/** The play order in shuffle mode: order[position] is an item index. */
	private int[] order;
	/**
	 * -1 means no track is current. Every setter keeps it either -1 or a valid index.
	 */
	private int currentIndex = -1;

	/**
	 * Copies items, so the playlist never shares its list with the caller.
	 */
	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = new ArrayList<AudioItem>(items);
	}

	/**
	 * True when the screen's arrays hold an entry whose track type names something to fetch and
	 * expand.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		// Stops at the shorter array. An expandable type with an empty file entry does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized, so concurrent first calls create only one Random.
	 */
	static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Out-of-range indexes, -1 included, give null instead of throwing.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Anything out of range clears the current track. For example, 5 on a three-item list
		// gives -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrent(int index) {
		// The index >= 0 test keeps -1 from matching when no track is current.
		return index >= 0 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		// Returns the first match by AudioItem.areSame, so with duplicates the later ones are
		// never found.
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing and gives -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same id, whether or not it is the same object or expanded since. */
	public boolean isSameAs(Playlist other) {
		// A playlist with a null id is not the same as anything, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean matches(Object other) {
		// Plain identity, unlike isSameAs.
		return this == other;
	}

	public boolean hasSameShuffleOrder(Playlist other) {
		// Arrays.equals treats two null orders as equal, so two playlists that never shuffled
		// match.
		return other != null && (this == other || Arrays.equals(order, other.order));
	}

	/** A new random play order; the current track, if any, comes first. */
	public void shuffle() {
		// Makes sure the shared Random exists before Collections.shuffle uses it.
		ensureInitialized();
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes, random);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove by value; an int argument would remove by
			// position. For example, with four items and current track 2, [3,2,0,1] becomes
			// [3,0,1] and then [2,3,0,1].
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	private int[] playOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// Reshuffles when there is no order yet or when the item count no longer matches, so a
			// stale order never points past the list.
			if (order == null || order.length != items.size()) {
				shuffle();
			}
			return order;
		}
		// Sequential mode builds the identity order on each call.
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * Gives -1 when the index is not in the order, which includes no current track.
	 */
	private static int positionOf(int[] playOrder, int index) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. At the end of a track, ONE_TRACK stays on it.
	 * After the last track ALL_TRACKS wraps to the first; otherwise no track is current.
	 */
	public void next(AdvanceReason reason) {
		// Only an ended track repeats under ONE_TRACK. A MANUAL advance still moves on.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int[] playOrder = playOrder();
		// With no current track, positionOf gives -1, so this starts at the first track of the
		// order. For example, with three sequential items and current 2, the position becomes 3:
		// ALL_TRACKS wraps to index 0, while OFF leaves no track current.
		int position = positionOf(playOrder, currentIndex) + 1;
		if (position >= playOrder.length) {
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
		}
		// The range check also covers an empty list, where position 0 would be out of bounds.
		currentIndex = (position >= 0 && position < playOrder.length) ? playOrder[position] : -1;
	}

	/** Moves to the track before; before the first, ALL_TRACKS wraps to the last. */
	public void previous() {
		int[] playOrder = playOrder();
		// With no current track the position becomes -2, so ALL_TRACKS picks the last track and
		// the other modes pick the first. Under OFF, stepping back from the first track stays on
		// it.
		int position = positionOf(playOrder, currentIndex) - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? playOrder.length - 1 : 0;
		}
		currentIndex = (position >= 0 && position < playOrder.length) ? playOrder[position] : -1;
	}

	/**
	 * Builds a screen's playlist from its resource arrays.
	 */
	static class PlaylistBuilder {
		String playlistId;
		String activityClassName;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The context is not used.
		 */
		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources resources = context.getResources();
			// The files array sets the item count; at() pads the shorter arrays with empty
			// strings.
			addItems(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
			return this;
		}

		Playlist build() {
			// Builder playlists have no title.
			Playlist playlist = new Playlist(playlistId, null, items);
			playlist.activityClassName = activityClassName;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
			String[] trackTypes) {
		for (int i = 0; i < files.length; i++) {
			// One item per files entry, with missing titles, descriptions or types read as "".
			items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
					AudioItem.TrackType.fromName(at(trackTypes, i))));
		}
	}

	private static String at(String[] values, int i) {
		// A null array or an index past its end gives "" rather than throwing.
		return (values != null && i < values.length) ? values[i] : "";
	}

	/**
	 * Builds a playlist from a screen's arrays, fetching each podcast feed or playlist file entry
	 * and putting its tracks in its place. A playlist manager's thread runs addTracks; cancel()
	 * from another thread stops it, breaking off a fetch under way.
	 */
	static class PlaylistExpander {
		/**
		 * Its metadata fields are copied as they are onto the Playlist that build() returns.
		 */
		final String id;
		final String title;
		String activityClassName;
		long startTime;
		long timeout;
		long createdMillis;
		Context context;
		int resId;
		String description;
		String date;
		String creator;
		String image;
		String info;
		String annotation;
		String displayName;
		String author;
		String trackType;
		String metadata;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Written on the expanding thread and read or written from the cancelling thread.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * The connection that fetch has open, or null. cancel() disconnects it.
		 */
		private volatile HttpURLConnection connection;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			try {
				// The cancel flag is checked before each entry, so a cancel stops the expansion at
				// the next entry.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(at(trackTypes, i));
					// Entries that need no fetching are kept as single items.
					if (!type.isExpandable()) {
						addItems(items, new String[] {files[i]}, new String[] {at(titles, i)},
								new String[] {at(descriptions, i)}, new String[] {at(trackTypes, i)});
						continue;
					}
					try {
						// The fetched tracks take the entry's place in the list, in order.
						items.addAll(fetch(files[i], type, at(titles, i), at(descriptions, i)));
					} catch (IOException | XmlPullParserException | RuntimeException e) {
						// A cancel that closes the connection while it connects can surface as any.
						failed = true;
					}
				}
			} finally {
				// Cleared even when an entry throws, so isRunning never stays true after the call.
				running = false;
			}
			return this;
		}

		/** The expanded playlist, or null when it was cancelled or an entry could not be fetched. */
		Playlist build() {
			// A list with some entries missing is never returned.
			if (cancelled || failed) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, items);
			playlist.activityClassName = activityClassName;
			playlist.startTime = startTime;
			playlist.timeout = timeout;
			playlist.createdMillis = createdMillis;
			playlist.context = context;
			playlist.resId = resId;
			playlist.description = description;
			playlist.date = date;
			playlist.creator = creator;
			playlist.image = image;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.displayName = displayName;
			playlist.author = author;
			playlist.trackType = trackType;
			playlist.metadata = metadata;
			return playlist;
		}

		void cancel() {
			cancelled = true;
			// Read once into a local variable, because fetch may clear the field at any moment.
			HttpURLConnection open = connection;
			if (open != null) {
				// Makes a blocking connect or read in fetch throw, and addTracks catches that.
				open.disconnect();
			}
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isRunning() {
			return running;
		}

		boolean isPending() {
			return !started;
		}

		private List<AudioItem> fetch(String url, AudioItem.TrackType type, String entryTitle, String entryDescription)
				throws IOException, XmlPullParserException {
			HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
			// A positive timeout field gives the connect and read timeout in milliseconds;
			// otherwise 15 seconds is used.
			int millis = timeout > 0 ? (int) timeout : 15000;
			open.setConnectTimeout(millis);
			open.setReadTimeout(millis);
			// Published before getInputStream connects, so a cancel can also break off the
			// connect.
			connection = open;
			try (InputStream in = open.getInputStream()) {
				// Catches a cancel that came after the connection was published but while the
				// stream was still opening.
				if (cancelled) {
					throw new IOException("cancelled");
				}
				// Any other expandable type is read as an m3u or pls text file.
				if (type == AudioItem.TrackType.PODCAST) {
					return parseFeed(in, entryDescription);
				}
				return parsePlaylistFile(new URL(url), readText(in), entryTitle, entryDescription);
			} finally {
				// Cleared before the disconnect so that cancel() never sees a finished connection.
				connection = null;
				open.disconnect();
			}
		}
	}

	/** The episodes of an RSS feed: each item's enclosure, with the item's title and description. */
	static List<AudioItem> parseFeed(InputStream in, String entryDescription) throws IOException, XmlPullParserException {
		List<AudioItem> episodes = new ArrayList<AudioItem>();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser work out the encoding from the document.
		parser.setInput(in, null);
		String itemTitle = null, itemDescription = null, url = null;
		boolean inItem = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// getName is null for text events, which the equals checks tolerate.
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG) {
				if ("item".equals(name)) {
					inItem = true;
					// Resets the fields per item, so one item's title or enclosure never carries
					// over to the next.
					itemTitle = itemDescription = url = null;
				} else if (inItem && "title".equals(name)) {
					// Title and description tags outside an item, such as the channel's, are
					// ignored because inItem is false.
					itemTitle = parser.nextText().trim();
				} else if (inItem && "description".equals(name)) {
					itemDescription = parser.nextText().trim();
				} else if (inItem && "enclosure".equals(name)) {
					url = parser.getAttributeValue(null, "url");
				}
			} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
				inItem = false;
				// Items without an enclosure url are dropped.
				if (url != null) {
					// An item with no description of its own takes the playlist entry's
					// description.
					episodes.add(new AudioItem(url, itemTitle, itemDescription != null ? itemDescription : entryDescription,
							AudioItem.TrackType.AUDIO));
				}
			}
		}
		return episodes;
	}

	/**
	 * The entries of an m3u or pls file, resolved against the file's own URL. #EXTINF and TitleN
	 * lines give titles; entries without one take the playlist entry's title.
	 */
	static List<AudioItem> parsePlaylistFile(URL base, String text, String entryTitle, String entryDescription)
			throws IOException {
		List<AudioItem> entries = new ArrayList<AudioItem>();
		String nextTitle = null;
		// Splits on LF or CRLF line ends.
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				// Keeps the text after the first comma. For example, "#EXTINF:123,Artist - Song"
				// gives "Artist - Song".
				nextTitle = line.substring(line.indexOf(',') + 1).trim();
				continue;
			}
			String uri = line;
			// A TitleN line renames the last entry added, whatever N is. Before any entry, it
			// falls through to the key=value skip below.
			if (line.matches("(?i)title\\d+=.*") && !entries.isEmpty()) {
				entries.get(entries.size() - 1).title = line.substring(line.indexOf('=') + 1).trim();
				continue;
			} else if (line.matches("(?i)file\\d+=.*")) {
				// For example, "File1=stream.mp3" gives the uri "stream.mp3".
				uri = line.substring(line.indexOf('=') + 1).trim();
			} else if (line.isEmpty() || line.startsWith("#") || line.startsWith("[") || line.matches("\\w+=.*")) {
				continue;
			}
			String title = (nextTitle != null && nextTitle.length() > 0) ? nextTitle : entryTitle;
			entries.add(new AudioItem(new URL(base, uri).toString(), title, entryDescription, AudioItem.TrackType.AUDIO));
			// An #EXTINF title applies only to the next entry.
			nextTitle = null;
		}
		return entries;
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream, then decodes the whole byte array as UTF-8.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private storage. The file holds the
	 * time it was saved, which the playlist managers compare with their maximum age.
	 */
	static class PlaylistFileLoader {
		/**
		 * CANCELLED is final: setState never moves away from it.
		 */
		enum FileState { IDLE, LOADING, LOADED, FAILED, SAVING, SAVED, CANCELLED }

		/**
		 * Read by other threads through the is... checks.
		 */
		volatile FileState state = FileState.IDLE;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long lastModified;
		/**
		 * Set only by the one-argument constructor, and save needs it.
		 */
		private Playlist playlist;
		/**
		 * Set by a successful open; createPlaylist needs it.
		 */
		private JSONObject json;

		PlaylistFileLoader() {
		}

		PlaylistFileLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none, FAILED when it is not a playlist. */
		void open(Context context, String fileName) throws IOException {
			// Assigned directly, not through setState.
			state = FileState.LOADING;
			String text;
			// A missing file makes openFileInput throw FileNotFoundException, which reaches the
			// caller.
			try (InputStream in = context.openFileInput(fileName)) {
				text = readText(in);
			}
			try {
				json = new JSONObject(text);
				// A file without lastModified throws JSONException and ends in FAILED.
				lastModified = json.getLong("lastModified");
				setState(FileState.LOADED);
			} catch (JSONException e) {
				json = null;
				setState(FileState.FAILED);
			}
		}

		/** The playlist read by open(). */
		Playlist createPlaylist(Context context) throws IOException {
			if (json == null) {
				throw new IOException("No playlist was read");
			}
			try {
				List<AudioItem> list = new ArrayList<AudioItem>();
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					// Missing keys give null, except the type, which defaults to "" before
					// fromName.
					AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
							entry.optString("description", null),
							AudioItem.TrackType.fromName(entry.optString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					list.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), list);
				loaded.folder = json.optString("folder", null);
				loaded.activityClassName = json.optString("activityClassName", null);
				// The two modes are required. An unknown name throws IllegalArgumentException,
				// which is reported as IOException below.
				loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.startTime = json.optLong("startTime");
				loaded.timeout = json.optLong("timeout");
				loaded.createdMillis = json.optLong("createdMillis");
				loaded.resId = json.optInt("resId");
				loaded.description = json.optString("description", null);
				loaded.date = json.optString("date", null);
				loaded.creator = json.optString("creator", null);
				loaded.image = json.optString("image", null);
				loaded.info = json.optString("info", null);
				loaded.annotation = json.optString("annotation", null);
				loaded.displayName = json.optString("displayName", null);
				loaded.author = json.optString("author", null);
				loaded.trackType = json.optString("trackType", null);
				loaded.metadata = json.optString("metadata", null);
				// Validated against the loaded items, so a stale index becomes -1.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		void save(Context context, String fileName) throws IOException {
			state = FileState.SAVING;
			try {
				JSONArray array = new JSONArray();
				// Reads the outer class's private items directly.
				for (AudioItem item : playlist.items) {
					// With org.json, putting a null value removes the key, so null fields are left
					// out of the file and read back as null through optString.
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				// lastModified is the save time, not the time the playlist was built.
				JSONObject out = new JSONObject().put("lastModified", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
						.put("activityClassName", playlist.activityClassName)
						.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("startTime", playlist.startTime)
						.put("timeout", playlist.timeout).put("createdMillis", playlist.createdMillis)
						.put("resId", playlist.resId).put("description", playlist.description)
						.put("date", playlist.date).put("creator", playlist.creator).put("image", playlist.image)
						.put("info", playlist.info).put("annotation", playlist.annotation)
						.put("displayName", playlist.displayName).put("author", playlist.author)
						.put("trackType", playlist.trackType).put("metadata", playlist.metadata)
						.put("items", array);
				// MODE_PRIVATE replaces any earlier file with the same name.
				try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					file.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				setState(FileState.SAVED);
			} catch (JSONException e) {
				setState(FileState.FAILED);
				throw new IOException("Playlist could not be written", e);
			}
		}

		/** A cancel from another thread stands over whatever the worker reaches afterwards. */
		private synchronized void setState(FileState next) {
			// Synchronized with this check, so a cancel from another thread is never overwritten
			// by the worker's next state.
			if (state != FileState.CANCELLED) {
				state = next;
			}
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		boolean hasFailed() {
			return state == FileState.FAILED;
		}

		boolean isLoading() {
			return state == FileState.LOADING;
		}

		boolean isSaving() {
			return state == FileState.SAVING;
		}
	}
}
