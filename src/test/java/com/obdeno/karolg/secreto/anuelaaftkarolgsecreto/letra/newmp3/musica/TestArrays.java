/*
 * Shadows Resources.getStringArray so that an id found in the static ARRAYS map gets a copy of the
 * stored array, while any other id reaches the real method through a reflector. ARRAYS outlives
 * each test, so tests that fill it must clear it.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives chosen string-array ids other contents in a test, such as a screen's track arrays with a
 * feed served on this machine; every other array is the app's own.
 */
@Implements(Resources.class)
public class TestArrays extends ShadowResources {
	public static final Map<Integer, String[]> ARRAYS = new HashMap<Integer, String[]>();

	@RealObject
	private Resources resources;

	@Implementation
	protected String[] getStringArray(int id) {
		String[] replaced = ARRAYS.get(id);
		// A clone keeps a caller that edits the result from changing the array stored in ARRAYS.
		return replaced != null ? replaced.clone() : reflector(ResourcesReflector.class, resources).getStringArray(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String[] getStringArray(int id);
	}
}
