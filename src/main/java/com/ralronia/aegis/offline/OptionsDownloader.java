package com.ralronia.aegis.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.errors.ErrorLogger;
import com.ralronia.aegis.core.net.ErrorMessages;
import com.ralronia.aegis.core.net.HttpRequester;
import com.ralronia.aegis.core.support.OptionsRequest;
import com.ralronia.aegis.core.util.Utils;
import com.ralronia.aegis.media.ErrorDescription;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * An async helper class to download {@link DownloadOptions}.
 *
 * <p>
 * A <code>callback</code> is provided with the result:
 *
 * <ul>
 *     <li> list of available downloads in the form of {@link DownloadOptions}
 *     <li> or, an {@link ErrorDescription} if an error occurs
 * </ul>
 */
public final class OptionsDownloader {
    /**
     * Stored by startOptionsRequest and read by the listener once metadata arrives; a later call
     * overwrites them.
     */
    private String playbackInfo;
    private String libraryId;
    private String otp;
    @Nullable private Callback callback;
    @Nullable private OptionsRequest optionsRequest;
    @Nullable private HttpRequester metadataFetcher;
    private final Context context;

    /**
     * callback for download info
     */
    public interface Callback {
        void onOptionsReceived(@NonNull DownloadOptions options);
        void onOptionsNotReceived(@NonNull ErrorDescription e);
    }

    private final HttpRequester.Listener requestListener = new HttpRequester.Listener() {
        @Override
        public void onSuccess(Object clientData, int respcode, String resptext, long reqtimeMillis, @Nullable String debugString) {
            if (optionsRequest != null) {
                // Only the newest OptionsRequest may reach the callback.
                optionsRequest.cancel(); // to prevent further callback coming from previous request
            }
            optionsRequest = new OptionsRequest();
            // Hands on the metadata response together with whatever callback is set at this
            // moment.
            optionsRequest.start(context, playbackInfo, libraryId, resptext, otp, callback);
        }

        @Override
        public void onFailure(Object clientData, int respcode, String resptext, Throwable cause, @Nullable String debugString) {
            int errorcode;
            // The HTTP status is checked before the cause, so a 404 with an IOException cause
            // still maps to 5127.
            if (respcode >= 400 && respcode < 500) {
                errorcode = 5127;
            } else if (respcode >= 500 && respcode < 600) {
                errorcode = 5128;
            } else if (cause instanceof IOException) {
                errorcode = 5129;
            } else {
                errorcode = 5126;
            }

            ErrorDescription error = new ErrorDescription(errorcode, ErrorMessages.getMessage(errorcode), respcode);
            reportError(error);
        }

        @Override
        public void onErrorReport(Object clientData, int errorcode, String errorMsg, boolean isFatal) {
            // Logged only; this never reaches the client callback.
            ErrorLogger.getInstance().log(errorcode, errorMsg, isFatal);
        }
    };

    public OptionsDownloader(@NonNull Context context) {
        this.context = context;
    }

    /**
     * cancels request.
     * stops further callback to
     * {@link Callback}
     */
    public void cancel() {
        // Clearing the callback first turns reportError into a no-op even if a failure arrives
        // while cancelling.
        callback = null;

        if (metadataFetcher != null)
            metadataFetcher.cancel();

        if (optionsRequest != null)
            optionsRequest.cancel();
    }

    /**
     * @param libraryId id of media library
     * @param playbackInfo playbackInfo string
     * @param otp optional credential to access media library
     * @param callback provided by client to receive result
     * @throws IllegalArgumentException if argument is invalid
     */
    public void downloadOptionsWithOtp(@NonNull String libraryId, @NonNull String playbackInfo, @Nullable String otp, @NonNull Callback callback) {
        // get videoId from playbackInfo
        String videoId;
        // Parse failures surface as IllegalArgumentException on the caller's thread, before any
        // request state changes.
        try {
            videoId = Utils.getVideoIdFromPlaybackInfo(playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid playbackInfo");
        }

        startOptionsRequest(libraryId, videoId, playbackInfo, otp, callback);
    }

    /**
     * @param libraryId id of media library
     * @param videoId id of video to be played
     * @param otp optional credential to access media library
     * @param callback provided by client to receive result
     * @throws IllegalArgumentException if argument is invalid
     */
    public void downloadOptionsWithToken(@NonNull String libraryId, @NonNull String videoId, @Nullable String otp, @NonNull Callback callback) {
        // get playbackInfo from videoId
        String playbackInfo;
        // Parse failures surface as IllegalArgumentException on the caller's thread, before any
        // request state changes.
        try {
            playbackInfo = Utils.getPlaybackInfoFromVideoId(videoId);
        } catch (UnsupportedEncodingException | JSONException e) {
            throw new IllegalArgumentException("Invalid videoId");
        }

        startOptionsRequest(libraryId, videoId, playbackInfo, otp, callback);
    }

    private void startOptionsRequest(@NonNull String libraryId, @NonNull String videoId, @NonNull String playbackInfo, @Nullable String otp, @NonNull Callback callback) {
        // These must be set before the fetch because the listener reads them when the response
        // arrives.
        this.libraryId = libraryId;
        this.callback = callback;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        fetchMetadata(videoId, otp);
    }

    private void fetchMetadata(String videoId, @Nullable String optCredential) {
        if (metadataFetcher != null) {
            // Cancelled before its reference is replaced, since it can no longer be reached
            // afterwards.
            metadataFetcher.cancel();
        }

        metadataFetcher = new HttpRequester(context);
        // The request is posted to the main looper, so it starts later even when called on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            String metadataRequestUri = Utils.getMediaHostUrl() + "/api/meta/" + videoId;

            // A credential adds a path segment only when non-empty: videoId "abc" with otp "xyz"
            // ends in "/abc/player/xyz".
            if (optCredential != null && !optCredential.isEmpty()) {
                metadataRequestUri += "/player/" + optCredential;
            }

            metadataFetcher.request(metadataRequestUri, new Object(), requestListener);
        });
    }

    private void reportError(@NonNull ErrorDescription errorDescription) {
        // Has no effect after cancel() because the callback has been cleared.
        if (callback != null)
            callback.onOptionsNotReceived(errorDescription);
    }
}
