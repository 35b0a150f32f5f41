package com.calravel.gube.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the maker's update server, which can't be had: answers HTTP GETs at the address
 * of R.string.upgrade_url (on this machine) with the latest published line
 * "&lt;app id&gt;,&lt;version code&gt;". The line is read on every request from a data file:
 * latest_version.txt beside this class, or the file given.
 */
public final class UpdateServer implements AutoCloseable {

	private final HttpServer mServer;
	private final Path mPublished;

	/**
	 * Serves the published line at url; a null file serves latest_version.txt.
	 */
	public UpdateServer(final String url, final Path published) throws IOException {
		final URL u = new URL(url);
		mPublished = published;
		mServer = HttpServer.create(new InetSocketAddress("localhost", u.getPort()), 0);
		mServer.createContext(u.getPath(), exchange -> {
			final byte[] body = readPublished();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		mServer.start();
	}

	private byte[] readPublished() throws IOException {
		if (mPublished != null) {
			return Files.readAllBytes(mPublished);
		}
		try (InputStream is = UpdateServer.class.getResourceAsStream("latest_version.txt")) {
			return is.readAllBytes();
		}
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}
