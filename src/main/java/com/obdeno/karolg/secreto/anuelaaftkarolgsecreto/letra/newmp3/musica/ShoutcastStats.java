/*
 * parse cuts the page to its body, strips tags, splits the text into seven comma fields and reads
 * the first six as integers. Any shortfall, too few fields or a field that is not a number, gives
 * the shared all-zero instance rather than a partial result.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a live stream's server tells of the stream on its statistics page (7.html), whose body is
 * one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, separated by commas.
 */
public class ShoutcastStats {
	private static final ShoutcastStats NONE = new ShoutcastStats(new int[6], "");
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public final int currentListeners;
	/** 0 when the server has no source for the stream. */
	public final int serverStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	private ShoutcastStats(int[] numbers, String songTitle) {
		currentListeners = numbers[0];
		serverStatus = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** The "no stats" value, which callers compare with ==. */
	public static ShoutcastStats none() {
		return NONE;
	}

	/** The song playing, or "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The stats on a statistics page (its body, or the whole page when it has none), or none(). */
	static ShoutcastStats parse(String page) {
		// E.g. a body of "3,1,9,50,7,128,Song, Part 2" gives six numbers and the title "Song, Part
		// 2"; the first body found is used and tags inside it are removed.
		Matcher body = BODY.matcher(page);
		// The song title may hold commas itself, so it takes the rest of the line.
		String[] fields = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page with fewer than six commas.
		if (fields.length < 7) {
			return NONE;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Each field is trimmed first, so "3, 1" still parses; a blank or non-numeric
				// field gives NONE.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return NONE;
		}
		return new ShoutcastStats(numbers, fields[6].trim());
	}
}
