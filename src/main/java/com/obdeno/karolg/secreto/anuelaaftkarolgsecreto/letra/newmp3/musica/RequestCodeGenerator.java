/*
 * A process-wide atomic counter: the first code is 1 and each call adds one, even when threads
 * call at once.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one fresh, so two PendingIntents never match.
 */
public class RequestCodeGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
