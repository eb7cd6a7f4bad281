package com.ralronia.aegis.core.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class Utils {
    private Utils() {
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Reads the video id out of a playbackInfo string.
     */
    public static String getVideoIdFromPlaybackInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        throw new UnsupportedOperationException("getVideoIdFromPlaybackInfo");
    }

    /**
     * Builds the playbackInfo string of a video id.
     */
    public static String getPlaybackInfoFromVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
        throw new UnsupportedOperationException("getPlaybackInfoFromVideoId");
    }
}
