/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent reads the
 * type, addSound picks the public folder and copies the track by one of two storage paths chosen
 * by platform level, and the returned content uri becomes the system default. The result broadcast
 * is local to the app and starts as ERROR, so only a full pass through every step turns it into
 * RINGTONE_SET.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone (type 1), notification sound (2) or alarm sound (4): it
 * copies the track, an asset or a local file, to the public folder of that type, adds the copy to
 * the MediaStore with that type's flag and sets it as the default sound of that type. It
 * broadcasts RINGTONE_SET, or ERROR when any of that fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica.SetRingtoneService.";
	/** The AudioItem to set. */
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/** The playlist's folder, which an asset's uri is relative to. */
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) {
			return;
		}
		String result = ERROR;
		try {
			// A request without a type sets the ringtone.
			int type = request.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			// A missing AudioItem fails inside addSound with a NullPointerException, which the
			// catch below turns into the ERROR broadcast.
			Uri sound = addSound((AudioItem) request.getParcelableExtra(AUDIO_ITEM), request.getStringExtra(AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// LocalBroadcastManager delivers only to filters that list every category of the intent,
		// so receivers must add CATEGORY_DEFAULT to their filters.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Copies the track into the public folder of the type and gives the copy's MediaStore uri. */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm goes to the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver resolver = getContentResolver();
		Uri sound;
		// An asset's path is the playlist folder joined to the item's uri, e.g. folder "audio" and
		// uri "tone.mp3" give "audio/tone.mp3"; a null or empty folder leaves the uri alone. The
		// stream closes when the block ends, on either path.
		try (InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new FileInputStream(item.uri)) {
			// From Android 10 (API 29) shared media is written through MediaStore rather than by
			// file path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store places the file in the folder, and the app writes it through the store.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = resolver.insert(table, values);
				if (sound != null) {
					copy(in, resolver.openOutputStream(sound));
				}
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// Creates the public folder when it does not yet exist; its result is not checked,
				// so a folder that cannot be made shows up as the FileOutputStream's failure.
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				// DATA ties the row to the file path, which is what the delete below matches.
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				// The row of a copy set before gives way to the new one.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()});
				sound = resolver.insert(table, values);
			}
		}
		if (sound == null) {
			throw new IOException("The media store did not take " + name);
		}
		return sound;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[16384];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closes the output even when a read or write fails; the input is closed by the
			// caller's try block.
			out.close();
		}
	}
}
