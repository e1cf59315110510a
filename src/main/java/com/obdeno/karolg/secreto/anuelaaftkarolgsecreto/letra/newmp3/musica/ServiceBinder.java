/*
 * A screen reads the service through serviceReference.get(), which returns null once the service
 * has been collected, so every caller must check for null.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens that bind to it; it holds the service weakly,
 * so a binder kept past the service's end does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		this.serviceReference = new WeakReference<T>(service);
	}
}
