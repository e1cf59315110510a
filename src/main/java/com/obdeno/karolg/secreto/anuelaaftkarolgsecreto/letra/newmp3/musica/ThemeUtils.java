/*
 * Each helper reads one attribute from the theme of the given context, so the answer follows
 * whatever theme a ContextThemeWrapper from createThemedContext puts over it.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screens' theme.
 */
public class ThemeUtils {
	/** The colour the theme gives the attribute, or 0 when it gives none. */
	public static int getColorAttribute(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, 0);
		} finally {
			// recycle hands the TypedArray back to the framework and must follow the read, hence
			// the finally.
			values.recycle();
		}
	}

	/** The resource the theme names for the attribute, or 0 when it names none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true resolves references, so an attribute that points at another attribute yields the
		// final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context. */
	public static int getTextColor(Context themed) {
		return getColorAttribute(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of a themed context, or the fallback when it has none. */
	public static int getSecondaryTextColor(Context themed, int fallbackColor) {
		int color = getColorAttribute(themed, android.R.attr.textColorSecondary);
		// A colour of 0, fully transparent black, cannot be told from a missing one and also takes
		// the fallback.
		return color != 0 ? color : fallbackColor;
	}
}
