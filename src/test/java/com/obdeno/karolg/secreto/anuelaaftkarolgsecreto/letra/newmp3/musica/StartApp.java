/*
 * Renders the launcher, and optionally one screen chosen by title through the screen system
 * property, to PNG files under target/screens. It asserts nothing, so it fails only on an
 * exception. NATIVE graphics mode lets Robolectric draw real pixels, and the qualifier fixes a 360
 * by 640 dp screen for the decor view to lay out in.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a launcher would, and saves what the screen shows
 * to target/screens/. With -Dscreen="title" it then taps that screen's title and saves the screen
 * it opens. It is the README's start command, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity launcher = host.launch();
		save(launcher, "launcher");
		String screen = System.getProperty("screen");
		if (screen != null && !screen.isEmpty()) {
			Activity activity = host.open(launcher, screen);
			// The condition is never true, so this waits out the whole 2000 timeout to let the
			// opened screen finish loading before it is drawn.
			host.await(() -> false, 2000);
			save(activity, screen);
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if that
		// width or height is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Each character other than a letter, digit, underscore or hyphen becomes an underscore,
		// so Playlist B is saved as Playlist_B.png.
		File file = new File("target/screens/" + name.replaceAll("[^A-Za-z0-9_-]", "_") + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
