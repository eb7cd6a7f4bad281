/*
 * Static helpers: the media host url, read from a system property on each call, and conversion
 * both ways between a video id and its playbackInfo string, which is a Base64 JSON object.
 */
package com.ralronia.aegis.core.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
    private Utils() {
    }

    /**
     * The media host's address: the system property "aegis.mediaHost", by default the SDK's host.
     */
    public static String getMediaHostUrl() {
        return System.getProperty("aegis.mediaHost", "https://dev.media-host.example");
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Reads the video id out of a playbackInfo string: the Base64 of a UTF-8 JSON object holding
     * "videoId".
     */
    public static String getVideoIdFromPlaybackInfo(String playbackInfo) throws UnsupportedEncodingException, JSONException {
        byte[] json;
        try {
            json = Base64.decode(playbackInfo, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Turned into JSONException so callers such as VdoPlayer.load catch one type for both
            // bad encoding and bad JSON.
            throw new JSONException("playbackInfo is not Base64");
        }
        return new JSONObject(new String(json, "UTF-8")).getString("videoId");
    }

    /**
     * Builds the playbackInfo string of a video id.
     */
    public static String getPlaybackInfoFromVideoId(String videoId) throws UnsupportedEncodingException, JSONException {
        byte[] json = new JSONObject().put("videoId", videoId).toString().getBytes("UTF-8");
        // NO_WRAP keeps the result on one line; getVideoIdFromPlaybackInfo reads it back to the
        // same video id.
        return Base64.encodeToString(json, Base64.NO_WRAP);
    }
}
