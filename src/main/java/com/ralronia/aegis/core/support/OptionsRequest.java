package com.ralronia.aegis.core.support;

import android.content.Context;

import com.ralronia.aegis.offline.OptionsDownloader;

/**
 * Turns a video's metadata into the DownloadOptions handed to an OptionsDownloader.Callback.
 */
public final class OptionsRequest {
    public void start(Context context, String playbackInfo, String libraryId, String metadata, String otp, OptionsDownloader.Callback callback) {
        throw new UnsupportedOperationException("start");
    }

    /**
     * stops the answer of this request
     */
    public void cancel() {
        throw new UnsupportedOperationException("cancel");
    }
}
