/*
 * Starts SetRingtoneService with an AudioItem, a folder and a RingtoneManager type, and takes the
 * first broadcast, RINGTONE_SET or ERROR. On success, it checks that the type's default sound
 * points at a media row whose file is a byte-for-byte copy in the type's standard external folder,
 * flagged for that type. On ERROR, it checks that no default was set. The listener is registered
 * when the test object is built, before any start, so no broadcast can be missed.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The set-as-sound service, started with the extras the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Host host = new Host();
	/**
	 * Collects intents of either action; set returns the action of the first one.
	 */
	private final List<Intent> received = host.listen(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);

	/** Starts the service as the screens do and gives the action it broadcasts. */
	private String set(AudioItem item, String folder, int type) {
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, type));
		// The service works after startService returns, so the broadcast is polled for.
		assertTrue(host.await(() -> !received.isEmpty()));
		return received.get(0).getAction();
	}

	/** Asserts that the default sound of the type is a copy of the bytes in the type's folder, flagged for the type. */
	private void assertDefaultSound(int type, String folder, byte[] bytes, String flag) throws Exception {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// The projection puts the file path in column 0 and the type's flag in column 1; the row
		// must exist for moveToFirst to pass.
		try (Cursor row = host.app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
			assertTrue(row.moveToFirst());
			File copy = new File(row.getString(0));
			// Every test passes a null folder, so the expected folder is the type's standard one,
			// such as Ringtones for TYPE_RINGTONE.
			assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
			assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
			// A flag of 1 marks the media row as a sound of this type.
			assertEquals(1, row.getInt(1));
		}
	}

	@Test
	public void anAssetTrackBecomesTheRingtone() throws Exception {
		// A bare name with no directory is read as an asset, as the comparison with the asset's
		// bytes below shows.
		AudioItem tone = new AudioItem("track1.rtttl", "Track 1", "", AudioItem.TrackType.AUDIO);
		assertEquals(SetRingtoneService.RINGTONE_SET, set(tone, null, RingtoneManager.TYPE_RINGTONE));
		try (InputStream asset = host.app.getAssets().open("track1.rtttl")) {
			assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, asset.readAllBytes(),
					MediaStore.Audio.AudioColumns.IS_RINGTONE);
		}
	}

	@Test
	public void aLocalFileBecomesTheAlarm() throws Exception {
		// An absolute temporary path is taken as a local file, and its bytes must be copied
		// unchanged.
		File song = File.createTempFile("song", ".mp3");
		Files.write(song.toPath(), "not really a song".getBytes());
		AudioItem item = new AudioItem(song.getPath(), "Song", "", AudioItem.TrackType.AUDIO);
		assertEquals(SetRingtoneService.RINGTONE_SET, set(item, null, RingtoneManager.TYPE_ALARM));
		assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Files.readAllBytes(song.toPath()),
				MediaStore.Audio.AudioColumns.IS_ALARM);
	}

	@Test
	public void aTrackThatCannotBeReadGivesError() {
		// The name is neither an asset nor an existing file, so the service reports ERROR.
		AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.AUDIO);
		assertEquals(SetRingtoneService.ERROR, set(missing, null, RingtoneManager.TYPE_RINGTONE));
		// No default ringtone existed before, and a failed set leaves it unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}
}
