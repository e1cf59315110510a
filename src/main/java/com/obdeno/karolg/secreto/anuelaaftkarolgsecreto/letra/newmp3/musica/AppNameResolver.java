/*
 * Resolves the app's display name from its ApplicationInfo, either through the label's string
 * resource or by loading the label through the package manager.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.content.Context;

/**
 * The app's name, for share texts that have nothing else to name.
 */
public class AppNameResolver {
	/** The string resource of the app's label. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The name that the resource gives, or the app's label when there is no such resource. */
	public static String getAppName(Context context, int resId) {
		// labelRes is 0 when the label is not a resource, so zero or negative ids take the
		// loadLabel path instead.
		return resId > 0 ? context.getString(resId)
				: context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
