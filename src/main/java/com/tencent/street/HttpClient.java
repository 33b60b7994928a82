/*
 * Blocking HTTP helpers for the street code. createConnection sets 20-second connect and read
 * timeouts. request sends a GET or POST, requires status 200, and reads the whole body through
 * FileUtil.readAll, inflating zlib data when asked. It takes the charset from Content-Type when
 * one is named.
 */
package com.tencent.street;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.InflaterInputStream;

/**
 * HTTP for the street view.
 */
public final class HttpClient {
	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	public static HttpURLConnection createConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	public static HttpResponse request(String url, String userAgent) throws IOException {
		// A plain GET with no body and no decompression.
		return request(false, url, userAgent, null, false);
	}

	/**
	 * @param compressed the body comes zlib-compressed and is inflated
	 * @throws IOException on a failed connection or a status other than 200
	 */
	public static HttpResponse request(boolean post, String url, String userAgent, byte[] body, boolean compressed)
			throws IOException {
		HttpURLConnection conn = createConnection(url);
		try {
			// A null or empty agent leaves the platform's default User-Agent in place.
			if (userAgent != null && userAgent.length() > 0) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			// A POST with a null body still opens and closes the output stream, sending an empty
			// body.
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				if (body != null) {
					out.write(body);
				}
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("http status " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			if (compressed) {
				in = new InflaterInputStream(in);
			}
			HttpResponse response = new HttpResponse();
			response.data = FileUtil.readAll(in);
			in.close();
			String type = conn.getContentType();
			// "text/plain; charset=utf-8" gives "utf-8"; with no charset named, the HttpResponse
			// default stays.
			int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			if (at >= 0) {
				response.charset = type.substring(at + 8).split(";")[0].trim();
			}
			return response;
		} finally {
			// Runs on every path, including a bad status or a read failure.
			conn.disconnect();
		}
	}
}
