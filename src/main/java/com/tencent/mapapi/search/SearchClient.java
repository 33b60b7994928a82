/*
 * request makes up to getRetryCount()+1 GET attempts and reports each phase to NetworkStats:
 * attachConnection, then onSendEnd after connecting, onResponseEnd after the status,
 * onBytesReceived on success, and onRequestEnd(false) for each failed attempt. The body is read
 * whole, and the charset is taken from Content-Type when one is given.
 */
package com.tencent.mapapi.search;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET with the timeouts, retries and back-off that NetworkStats works out from earlier
 * requests.
 */
public final class SearchClient {

    public static SearchResponse request(String url, String userAgent) throws IOException {
        int retries = NetworkStats.getRetryCount();
        IOException error = null;
        // A retry count of 2 gives attempts i = 0, 1 and 2, three in all; a count of 0 gives a
        // single attempt.
        for (int i = 0; i <= retries; i++) {
            if (i > 0) {
                try {
                    // The back-off sleep comes only before a retry, never before the first
                    // attempt.
                    Thread.sleep(NetworkStats.getBackoffDelay());
                } catch (InterruptedException e) {
                    NetworkStats.onRequestEnd(true);
                    // An interrupted sleep ends the request at once: it is reported with true and
                    // surfaces as an IOException, with no more attempts.
                    throw new IOException("interrupted");
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            NetworkStats.attachConnection(conn);
            try {
                conn.setConnectTimeout(NetworkStats.getConnectTimeout());
                conn.setReadTimeout(NetworkStats.getReadTimeout());
                conn.setRequestProperty("User-Agent", userAgent);
                conn.connect();
                NetworkStats.onSendEnd();
                int code = conn.getResponseCode();
                NetworkStats.onResponseEnd();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Thrown inside the try, so a non-200 status counts as a failed attempt and is
                    // retried like a network error.
                    throw new IOException("http status " + code);
                }
                SearchResponse response = new SearchResponse();
                response.data = readAll(conn.getInputStream());
                NetworkStats.onBytesReceived(response.data.length);
                String type = conn.getContentType();
                // The search is done on a lower-cased copy, but the original text is cut, so the
                // case is kept: "text/html; Charset=UTF-8; x" gives "UTF-8".
                int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
                if (at >= 0) {
                    response.charset = type.substring(at + 8).split(";")[0].trim();
                }
                return response;
            } catch (IOException e) {
                NetworkStats.onRequestEnd(false);
                error = e;
            } finally {
                // Runs on success as well, after the body has been read in full.
                conn.disconnect();
            }
        }
        // Only the last attempt's exception reaches the caller.
        throw error;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads in 4096-byte chunks until the end of the stream, then closes it.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
