/*
 * A process-wide singleton. init stores the application Context in AppContext and keeps the
 * listener. Each authenticate call starts a new worker thread that queries KeyVerifier and
 * delivers the code. release drops the listener, so later authenticate calls return false until
 * init runs again.
 */
package com.tencent.mapapi.search;

import android.content.Context;

import com.tencent.mapapi.map.KeyVerifier;

/**
 * Asks the key service about a registration code and reports the answer to the listener given
 * at init, on a thread of its own.
 */
public final class AuthEngine {
    private static AuthEngine instance = null;
    private AuthListener listener = null;

    /**
     * Created lazily; the lock ensures that two threads asking at once get the same instance.
     */
    public static synchronized AuthEngine getInstance() {
        if (instance == null) {
            instance = new AuthEngine();
        }
        return instance;
    }

    public synchronized boolean init(Context context, AuthListener callback) {
        if (context == null || callback == null) {
            return false;
        }
        // Keeping the application Context rather than the caller's keeps the static slot from
        // holding an Activity.
        AppContext.setContext(context.getApplicationContext());
        listener = callback;
        return true;
    }

    public synchronized void release() {
        listener = null;
    }

    /**
     * False when init has not run or the code is empty; otherwise the answer comes later.
     */
    public synchronized boolean authenticate(String appName, final String regCode) {
        // Copied while the lock is held, so a release during the request still lets the worker
        // report to the listener that was in force when the request started.
        final AuthListener callback = listener;
        if (callback == null || StringUtils.isEmpty(regCode)) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread; a null answer, which is how a failed query comes
                // back, is reported as -1.
                Integer code = new KeyVerifier(regCode).queryErrorCode();
                // The listener is called on this worker thread, not on the caller's thread.
                callback.onAuthResult(code == null ? -1 : code.intValue());
            }
        }.start();
        return true;
    }
}
