/*
 * start parses the metadata at once but always hands the answer to the main looper, so the
 * callback never runs inside start and cancel can still drop it. A missing or mistyped field turns
 * the whole answer into onOptionsNotReceived with code 5130 and HTTP status -1. VdoPlayer reads
 * played videos through the same mediaInfo.
 */
package com.ralronia.aegis.core.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.ralronia.aegis.core.net.ErrorMessages;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a video's metadata into the DownloadOptions handed to an OptionsDownloader.Callback on the
 * main looper.
 */
public final class OptionsRequest {
    private volatile boolean cancelled;

    public void start(Context context, String playbackInfo, String libraryId, String metadata, String otp, @Nullable OptionsDownloader.Callback callback) {
        // A null callback skips even the parsing.
        if (callback == null) return;
        Runnable answer;
        try {
            JSONObject meta = new JSONObject(metadata);
            DownloadOptions options = new DownloadOptions(mediaInfo(meta), tracks(meta));
            answer = () -> callback.onOptionsReceived(options);
        } catch (JSONException e) {
            ErrorDescription error = new ErrorDescription(5130, ErrorMessages.getMessage(5130), -1);
            answer = () -> callback.onOptionsNotReceived(error);
        }
        Runnable post = answer;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cancelled) post.run();
        });
    }

    /**
     * The video of the media host's metadata; its duration is in milliseconds.
     */
    public static MediaInfo mediaInfo(JSONObject meta) throws JSONException {
        // id and duration are required; title and description fall back to empty strings through
        // optString, and type is always 2.
        return new MediaInfo(2, meta.getString("id"), meta.optString("title"), meta.optString("description"), meta.getLong("duration"));
    }

    private static Track[] tracks(JSONObject meta) throws JSONException {
        JSONArray list = meta.getJSONArray("tracks");
        Track[] tracks = new Track[list.length()];
        for (int i = 0; i < tracks.length; i++) {
            JSONObject track = list.getJSONObject(i);
            // id and type are required; a missing language is null, and missing bitrate and size
            // are 0. For example {"id":3,"type":2,"language":"fr"} gives Track(3, 2, "fr", 0, 0).
            tracks[i] = new Track(track.getInt("id"), track.getInt("type"), track.optString("language", null), track.optInt("bitrate"), track.optLong("size"));
        }
        return tracks;
    }

    /**
     * stops the answer of this request
     */
    public void cancel() {
        cancelled = true;
    }
}
