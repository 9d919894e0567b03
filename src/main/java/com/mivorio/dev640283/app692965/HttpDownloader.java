package com.mivorio.dev640283.app692965;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP(S) downloads to a file, for FileDownloader.
 */
final class HttpDownloader {

	interface TransferCallback {
		/**
		 * Called after each block written, with the bytes written so far. Returning true stops
		 * the transfer.
		 */
		boolean onProgress(long bytesTransferred);

		/**
		 * Called once before the transfer with the expected length, when the server gives one.
		 */
		void onBytesWritten(long nBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Returns null for a uri that is not http or https. userAgent may be null.
	 */
	static HttpURLConnection openConnection(String spec, String accept, String userAgent,
			int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
		URLConnection connection = new URL(spec).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			return null;
		}
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return (HttpURLConnection) connection;
	}

	/**
	 * Compares the response's media type, without its parameters, to the given types.
	 */
	static boolean isUnacceptableContentType(HttpURLConnection connection,
			Collection<String> unacceptable) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
		for (String type : unacceptable) {
			if (mediaType.equals(type.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to file. A transfer that does not complete, stopped by the
	 * callback or failed, leaves no file behind, so an existing file is always a whole one.
	 */
	static void download(HttpURLConnection connection, File file, TransferCallback callback)
			throws IOException {
		try {
			InputStream in = connection.getInputStream();
			try {
				int length = connection.getContentLength();
				if (length > 0) {
					callback.onBytesWritten(length);
				}
				boolean complete = false;
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long transferred = 0;
					boolean stopped = false;
					int n;
					while (!stopped && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						transferred += n;
						stopped = callback.onProgress(transferred);
					}
					complete = !stopped;
				} finally {
					out.close();
					if (!complete) {
						file.delete();
					}
				}
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
