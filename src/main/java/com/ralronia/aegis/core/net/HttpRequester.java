/*
 * Each request runs on its own new thread, which connects, reads the status and the whole body as
 * UTF-8, and posts a single answer to the main looper. The cancelled flag is shared by all
 * requests of one instance and is checked only on the main looper, just before the listener would
 * be called.
 */
package com.ralronia.aegis.core.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes an HTTP GET request off the main thread and answers a {@link Listener} on the main looper.
 */
public final class HttpRequester {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public HttpRequester(Context context) {
    }

    public void request(String url, Object clientData, Listener listener) {
        new Thread(() -> {
            long start = System.currentTimeMillis();
            int code = 0;
            String body = null;
            IOException cause = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                code = connection.getResponseCode();
                // Status 400 and up is read from the error stream, which can be null; a missing
                // body becomes the empty string.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                cause = e;
            }
            // Copies into effectively final locals for the posted lambda; after an IOException,
            // code stays 0 if no status was read and body stays null.
            int respcode = code;
            String resptext = body;
            IOException error = cause;
            long reqtimeMillis = System.currentTimeMillis() - start;
            mainHandler.post(() -> {
                if (cancelled) return;
                // A network failure first reports 5129 to onErrorReport and then still goes to
                // onFailure, with respcode 0 and the IOException as cause; any status outside 200
                // to 299 ends in onFailure.
                if (error != null) listener.onErrorReport(clientData, 5129, ErrorMessages.getMessage(5129) + ": " + error, false);
                if (respcode >= 200 && respcode < 300) listener.onSuccess(clientData, respcode, resptext, reqtimeMillis, null);
                else listener.onFailure(clientData, respcode, resptext, error, null);
            });
        }).start();
    }

    /**
     * Stops any answer, also of a later request, from reaching the listener.
     */
    public void cancel() {
        cancelled = true;
    }

    public interface Listener {
        void onSuccess(Object clientData, int respcode, String resptext, long reqtimeMillis, @Nullable String debugString);

        void onFailure(Object clientData, int respcode, String resptext, Throwable cause, @Nullable String debugString);

        void onErrorReport(Object clientData, int errorcode, String errorMsg, boolean isFatal);
    }
}
