/*
 * Runs a JDK HttpServer on the loopback interface, on a port the system picks, and answers each
 * registered path with a fixed body. A path served with a delay lets a test hold a request open.
 * Create it before use and close it after; serve may be called at any time and returns this for
 * chaining.
 */
package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * An HTTP server on this machine's loopback for the tests: it serves given bodies at given paths.
 */
public final class LocalServer implements AutoCloseable {
	private final HttpServer server;
	/** Counted down when a request reaches a path served with a delay. */
	public final CountDownLatch delayedRequest = new CountDownLatch(1);

	public LocalServer() throws IOException {
		// Port 0 asks for any free port; url reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool gives each request its own thread, so a delayed answer doesn't hold up
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public LocalServer serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), 0);
	}

	/** Serves the body at the path; with a delay, the answer comes that many milliseconds late. */
	public LocalServer serve(String path, String contentType, final byte[] body, final long delayMillis) {
		server.createContext(path, exchange -> {
			if (delayMillis > 0) {
				// Counted down before the sleep, so a test awaiting the latch knows the request is
				// in flight.
				delayedRequest.countDown();
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// An empty body has length 0, which HttpServer treats as chunked; closing the stream
			// ends it.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			} catch (IOException e) {
				// the client went away
			}
		});
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
