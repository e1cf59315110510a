/*
 * Holds a track's fields as public, mutable values and passes them between components as a
 * Parcelable whose write and read orders must match field for field. Comparisons use the uri, the
 * title and the type; the form of the uri alone decides how it is loaded and whether it can be
 * downloaded.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what the screens show of it, and its track type.
 * A uri with a scheme is a URL, an absolute path is a local file, anything else is an asset
 * relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types that the screens' track_types arrays name, in lower case.
	 */
	public enum TrackType {
		/** A file that is played from start to end. */
		AUDIO,
		/** A live stream, which has no end and no file to keep. */
		STREAM,
		/** A podcast feed, expanded into its episodes. */
		PODCAST,
		/** A playlist file (m3u or pls), expanded into its entries. */
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		boolean isExpandable() {
			return this == PODCAST || this == PLAYLIST;
		}

		/**
		 * Matching ignores case and surrounding spaces, so " Podcast " gives PODCAST; null, an
		 * empty name or an unknown one falls back to AUDIO.
		 */
		static TrackType fromName(String name) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return AUDIO;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public TrackType type = TrackType.AUDIO;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isUrl() {
		return uri != null && uri.contains("://");
	}

	public boolean isDownloadable() {
		String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !isUrl() && !uri.startsWith("/");
	}

	public boolean isSameAs(AudioItem other) {
		return areSame(this, other);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		// The same object, including two nulls, is equal; artist, album, year and description are
		// not compared.
		return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title) && a.type == b.type;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * A new item on each call, with empty strings and AUDIO.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.AUDIO);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type is written by name and restored with valueOf.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads fill the constructor's uri,
			// title and description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
