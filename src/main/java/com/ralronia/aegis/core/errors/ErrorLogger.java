/*
 * Eager singleton that writes each error to the Android log at error level; log(5129, "timeout",
 * false) logs "5129: timeout", and a fatal one gets a "fatal " prefix.
 */
package com.ralronia.aegis.core.errors;

import android.util.Log;

/**
 * Logs errors the SDK meets that do not reach its callers.
 */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";
    private static final ErrorLogger INSTANCE = new ErrorLogger();

    private ErrorLogger() {
    }

    public static ErrorLogger getInstance() {
        return INSTANCE;
    }

    public void log(int errorCode, String errorMsg, boolean isFatal) {
        Log.e(TAG, (isFatal ? "fatal " : "") + errorCode + ": " + errorMsg);
    }
}
