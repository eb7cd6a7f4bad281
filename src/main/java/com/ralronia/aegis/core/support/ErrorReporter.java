/*
 * Lazily created singleton, guarded by the synchronized getInstance. It logs a throwable at error
 * level with the extra text as message, "fatal: " in front for fatal ones and an empty message
 * when extra is null.
 */
package com.ralronia.aegis.core.support;

import android.content.Context;
import android.util.Log;

/**
 * Reports errors of the SDK to the app's log.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static ErrorReporter instance;

    private ErrorReporter() {
    }

    public static synchronized ErrorReporter getInstance(Context context) {
        if (instance == null) instance = new ErrorReporter();
        return instance;
    }

    public void report(Throwable throwable, String extra, boolean isFatal) {
        Log.e(TAG, (isFatal ? "fatal: " : "") + (extra != null ? extra : ""), throwable);
    }
}
