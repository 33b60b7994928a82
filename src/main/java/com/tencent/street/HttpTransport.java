/*
 * Pluggable carrier for street requests; DefaultHttpTransport runs each one as an HttpTask.
 */
package com.tencent.street;

import android.content.Context;

/**
 * Carries an HttpRequest; the answer goes to request.onComplete.
 */
public interface HttpTransport {
	void send(Context context, int requestId, String url, String userAgent, HttpRequest request);
}
