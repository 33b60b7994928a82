/*
 * Static slot for the application Context; getContext returns null until setContext has run, for
 * example from AuthEngine.init.
 */
package com.tencent.mapapi.search;

import android.content.Context;

/**
 * 应用上下文的唯一持有者, 由QSearch和MapView初始化时设置.
 */
public final class AppContext {
    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
