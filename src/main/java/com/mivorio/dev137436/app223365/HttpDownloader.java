package com.mivorio.dev137436.app223365;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of one file.
 */
final class HttpDownloader {
	private HttpDownloader() {
	}

	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectMs, int readMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectMs);
		connection.setReadTimeout(readMs);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	/**
	 * True when the response's Content-Type, parameters aside, is one of the given types.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection types) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		type = type.split(";")[0].trim().toLowerCase();
		for (Object unacceptable : types) {
			if (type.equals(String.valueOf(unacceptable).toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the body to the file until it ends or the callback is cancelled. A cancelled or
	 * failed transfer deletes the partial file.
	 */
	static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		InputStream in = connection.getInputStream();
		boolean complete = false;
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				long total = connection.getContentLength(), done = 0;
				byte[] buffer = new byte[32768];
				int n;
				while (!callback.cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					callback.onProgress(done, total);
				}
				complete = !callback.cancelled;
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
