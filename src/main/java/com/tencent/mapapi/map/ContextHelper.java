/*
 * Stores the application context in AppContext, never the context passed in; create does this on
 * every call and returns a helper that holds no state.
 */
package com.tencent.mapapi.map;

import android.content.Context;

import com.tencent.mapapi.search.AppContext;

/**
 * Hands the application context to AppContext, the one holder that the network code reads.
 */
final class ContextHelper {
	private ContextHelper() {
	}

	static ContextHelper create(Context context) {
		AppContext.setContext(context.getApplicationContext());
		return new ContextHelper();
	}
}
