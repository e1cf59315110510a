/*
 * An immutable value built only inside this package, as its constructor is package-private, and
 * read through its public final fields.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
