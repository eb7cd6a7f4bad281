package com.ralronia.aegis.core.net;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Makes an HTTP GET request off the main thread and answers a {@link Listener} on the main looper.
 */
public final class HttpRequester {
    public HttpRequester(Context context) {
    }

    public void request(String url, Object clientData, Listener listener) {
        throw new UnsupportedOperationException("request");
    }

    /**
     * Stops any answer from reaching the listener.
     */
    public void cancel() {
        throw new UnsupportedOperationException("cancel");
    }

    public interface Listener {
        void onSuccess(Object clientData, int respcode, String resptext, long reqtimeMillis, @Nullable String debugString);

        void onFailure(Object clientData, int respcode, String resptext, Throwable cause, @Nullable String debugString);

        void onErrorReport(Object clientData, int errorcode, String errorMsg, boolean isFatal);
    }
}
