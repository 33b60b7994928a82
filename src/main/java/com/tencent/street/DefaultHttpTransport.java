/*
 * Default HttpTransport: every send builds a new HttpTask from the id, url, user agent and
 * request, then starts it with the Context.
 */
package com.tencent.street;

import android.content.Context;

/**
 * Runs each request as an HttpTask.
 */
public final class DefaultHttpTransport implements HttpTransport {
	@Override
	public void send(Context context, int requestId, String url, String userAgent, HttpRequest request) {
		new HttpTask(requestId, url, userAgent, request).execute(context);
	}
}
