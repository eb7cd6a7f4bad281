/*
 * Turns a media3 Download into a snapshot of its progress, with a numeric status code and fields
 * read from the JSON stored in the request's data bytes. The createFor factories build snapshots
 * with fixed status codes, and getDownloadStatus builds one from a live Download. getStatus and
 * getState translate between Download states and these codes. isExpired looks up the stored
 * download again by its media id and asks a Widevine OfflineLicenseHelper how long its offline
 * license has left. Most fields are final; lastPlayedAt and isSavedOffline can still be changed
 * after construction.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.download.DownloadDatastore;
import com.ralronia.aegis.core.download.Downloads;
import com.ralronia.aegis.core.drm.DrmPolicies;
import com.ralronia.aegis.core.support.ErrorReporter;
import com.ralronia.aegis.core.util.Utils;
import com.ralronia.aegis.media.MediaInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status of a video download
 */
public final class DownloadStatus {

    /**
     * Value to signify that percentage is unset.
     */
    public static final int PERCENTAGE_UNSET = -1;

    /**
     * Read from the "localStorageFolder" key of the request data; null for not-found snapshots.
     */
    public final String localStorageFolder;
    public final long totalSizeBytes;
    public final long bytesDownloaded;
    /**
     * Capped at 100, and forced to 100 once the download is completed; it can be -1 when media3
     * reports the percentage as unknown for an unfinished download.
     */
    public final int downloadPercent;
    /**
     * The factories pass PERCENTAGE_UNSET (-1) when no reason applies, and
     * getDownloadStatus(Download) always passes 1001.
     */
    public final int reason;
    public final String reasonDescription;
    public final String poster;

    /**
     * One of the codes 1 to 8 produced by getStatus; 1 is used both for unknown states and for
     * not-found snapshots.
     */
    public final int status;
    public final MediaInfo mediaInfo;
    public final long lastModifiedTimestamp;
    /**
     * Not set by the constructor, so it stays null unless assigned later.
     */
    public Date lastPlayedAt;
    public boolean isSavedOffline;
    public final String displayTitle;
    public final String displayDescription;

    /**
     * Stores every argument exactly as given, with no validation.
     */
    public DownloadStatus(MediaInfo mediaInfo, String localStorageFolder, int status, int reason, String reasonDescription, long lastModifiedTimestamp, long totalBytes, long downloadedBytes, int downloadedPercentage, String poster, boolean isSavedOffline, String displayTitle, String displayDescription) {
        this.mediaInfo = mediaInfo;
        this.localStorageFolder = localStorageFolder;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.totalSizeBytes = totalBytes;
        this.bytesDownloaded = downloadedBytes;
        this.downloadPercent = downloadedPercentage;
        this.poster = poster;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.isSavedOffline = isSavedOffline;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    private void setLastPlayedAt(Date lastPlayedAt) {
        this.lastPlayedAt = lastPlayedAt;
    }

    /**
     * Status 5 is the code getStatus gives STATE_COMPLETED; no reason is recorded.
     */
    public static DownloadStatus createForCompleted(MediaInfo mediaInfo, String localStorageFolder, long lastModifiedTime, long totalBytes, long downloadedBytes, int downloadedPercentage, String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder, 5, PERCENTAGE_UNSET, null, lastModifiedTime, totalBytes, downloadedBytes, downloadedPercentage, poster, isSavedOffline, null, null);
    }

    /**
     * Status 6 matches STATE_FAILED and keeps the caller's reason code and description.
     */
    public static DownloadStatus createForFailed(MediaInfo mediaInfo, String localStorageFolder, int reasonCode, String reasonDescription, long lastModifiedTime, long totalBytes, long downloadedBytes, int downloadedPercentage, String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder, 6, reasonCode, reasonDescription, lastModifiedTime, totalBytes, downloadedBytes, downloadedPercentage, poster, isSavedOffline, null, null);
    }

    /**
     * Status 1 with zero sizes, no folder and no poster, for media that has no stored download.
     */
    public static DownloadStatus createForNotFound(MediaInfo mediaInfo) {
        return new DownloadStatus(mediaInfo, null, 1, PERCENTAGE_UNSET, null, 0, 0, 0, 0, null, false, null, null);
    }

    /**
     * Status 4 is the code getStatus gives STATE_STOPPED; it keeps a reason code but no
     * description.
     */
    public static DownloadStatus createForPaused(MediaInfo mediaInfo, String localStorageFolder, int reasonCode, long lastModifiedTime, long totalBytes, long downloadedBytes, int downloadedPercentage, String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder, 4, reasonCode, null, lastModifiedTime, totalBytes, downloadedBytes, downloadedPercentage, poster, isSavedOffline, null, null);
    }

    /**
     * Status 2 matches STATE_QUEUED; downloaded bytes and percentage start at zero and there is no
     * poster yet.
     */
    public static DownloadStatus createForPending(MediaInfo mediaInfo, String localStorageFolder, long lastModifiedTime, long totalBytes, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder, 2, PERCENTAGE_UNSET, null, lastModifiedTime, totalBytes, 0, 0, null, isSavedOffline, null, null);
    }

    /**
     * Status 3 matches STATE_DOWNLOADING.
     */
    public static DownloadStatus createForRunning(MediaInfo mediaInfo, String localStorageFolder, long lastModifiedTime, long totalBytes, long downloadedBytes, int downloadedPercentage, String poster, boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder, 3, PERCENTAGE_UNSET, null, lastModifiedTime, totalBytes, downloadedBytes, downloadedPercentage, poster, isSavedOffline, null, null);
    }

    /**
     * Maps the state, parses the request's data bytes as UTF-8 JSON, reads the display attributes
     * and the duration, and normalizes the percentage.
     */
    public static DownloadStatus getDownloadStatus(Download download) {
        DownloadRequest request = download.request;

        // map the state
        int status = getStatus(download.state);

        // parse request data json to get asset data
        JSONObject data = null;
        try {
            // If the bytes are not valid JSON the error is logged and data stays null, so every
            // parsed field keeps its default below.
            data = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            Utils.logError("DownloadStatus", Log.getStackTraceString(e));
        }

        // parse request data json to extract title and other required attributes
        String title = null;
        String poster = null;
        boolean savedOffline = false;
        String localStorageFolder = null;
        long duration = 0L;
        String description = null;
        String displayTitle = null;
        String displayDescription = null;

        if (data != null) { // if data is available, fill in these fields
            try {
                // optString returns an empty string for a missing key, so absent attributes become
                // "" rather than null.
                title = data.optString("title");
                displayTitle = data.optString("displayTitle");
                poster = data.optString("posterPath");
                localStorageFolder = data.optString("localStorageFolder");
                savedOffline = data.optBoolean("saved_offline", false);
                description = data.optString("description");
                displayDescription = data.optString("displayDescription");

                // getString throws when "dlspec" or "dss.meta" is missing; the catch leaves
                // duration at 0, but fields already read above keep their values.
                JSONObject dlspecJson = new JSONObject(data.getString("dlspec"));
                JSONObject meta = new JSONObject(dlspecJson.getString("dss.meta"));
                // The meta duration is in seconds and is stored in milliseconds, e.g. "90" becomes
                // 90000 and "90.5" becomes 90500.
                duration = Math.round(meta.optDouble("duration", 0) * 1000);
            } catch (JSONException e) {
                Utils.logError("DownloadStatus", Log.getStackTraceString(e));
            }
        }

        // Math.round on the float percentage gives an int, so 99.6 becomes 100 and anything above
        // 100 is clamped.
        int percent = Math.min(Math.round(download.getPercentDownloaded()), 100);
        if (percent < 100 && download.state == Download.STATE_COMPLETED) {
            // a completed download always reports 100%
            percent = 100;
        }

        // The media id comes from the request through toMediaItem, and isExpired later looks the
        // download up by this same id.
        MediaInfo mediaInfo = new MediaInfo(
                2,
                request.toMediaItem().mediaId,
                title,
                description,
                duration
        );

        // contentLength can be C.LENGTH_UNSET (-1) while the size is still unknown; updateTimeMs
        // becomes the last-modified timestamp.
        return new DownloadStatus(mediaInfo, localStorageFolder, status, 1001, null, download.updateTimeMs, download.contentLength, download.getBytesDownloaded(), percent, poster, savedOffline, displayTitle, displayDescription);
    }

    /**
     * Returns the "scrub_path" value, or "" when the key is missing or the data is not valid JSON.
     */
    public static String getScrubPreviewUrl(Download download) {
        // parse request data json to get asset data
        JSONObject data = null;
        try {
            data = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException e) {
            Utils.logError("DownloadStatus", Log.getStackTraceString(e));
        }

        // parse request data json to extract scrub_path
        if (data != null) { // if data is available,
            return data.optString("scrub_path");
        }

        return "";
    }

    /**
     * Checks whether the local copy of the video has expired.
     * <p>
     * Checks if the remaining license duration or the remaining playback duration
     * of the stored offline license has run out.
     *
     * @return true if the time had elapsed, false otherwise
     */
    public synchronized boolean isExpired(Context context) {
        // Any exception, whether from the datastore lookup or the license query, is logged,
        // reported and treated as expired.
        DownloadDatastore downloadServiceDatastore = Downloads.getDatastore(context);
        // The user agent is set on the HTTP factory handed to the DRM callback.
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("DownloadStatus");
        long licenseDurationRemainingSec = 0;
        long playbackDurationRemainingSec = 0;

        try {
            Download download = downloadServiceDatastore.getDownload(this.mediaInfo.mediaId);

            // A download no longer in the datastore counts as expired.
            if (download == null) { // removed
                return true;
            }

            // OfflineLicenseHelper returns the remaining license seconds first and the remaining
            // playback seconds second.
            Pair<Long, Long> licenseDuration = getLicenseDurationRemaining(httpDataSourceFactory, download.request.keySetId);
            licenseDurationRemainingSec = licenseDuration.first;
            playbackDurationRemainingSec = licenseDuration.second;
        } catch (Exception e) {
            Utils.logError("DownloadStatus", Log.getStackTraceString(e));
            ErrorReporter.getInstance(context).report(e, null, true);
            return true;
        }

        // Expired when either duration has run out; for example, 3600 seconds of license left but
        // 0 seconds of playback left gives min 0, so true.
        return Math.min(licenseDurationRemainingSec, playbackDurationRemainingSec) <= 0;
    }

    /**
     * Builds a fresh Widevine session manager and helper on each call; the callback is given no
     * default license URL, and only the stored keySetId is queried.
     */
    private Pair<Long, Long> getLicenseDurationRemaining(HttpDataSource.Factory httpDataSourceFactory, byte[] keySetId) throws DrmSession.DrmSessionException {
        MediaDrmCallback mediaDrmCallback = new HttpMediaDrmCallback(null, false, httpDataSourceFactory);

        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setLoadErrorHandlingPolicy(new DrmPolicies.LoadErrorPolicy())
                .setKeyRequestParameters(null)
                .build(mediaDrmCallback);

        DrmSessionEventListener.EventDispatcher eventDispatcher = new DrmSessionEventListener.EventDispatcher();

        OfflineLicenseHelper offlineLicenseHelper = new OfflineLicenseHelper(drmSessionManager, eventDispatcher);

        try {
            return offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId);
        } finally {
            // Releasing in finally frees the DRM resources even when the query throws
            // DrmSessionException.
            offlineLicenseHelper.release();
        }
    }

    /**
     * Uses the parsing overload, then sets lastPlayedAt to null explicitly.
     */
    public static DownloadStatus getDownloadStatus(Context context, Download download) {
        DownloadStatus downloadStatus = getDownloadStatus(download);
        downloadStatus.setLastPlayedAt(null);
        return downloadStatus;
    }

    /**
     * Maps a status returned by {@link #getStatus(int)} back to a {@link Download} state.
     */
    public static int getState(int status) {
        // Every status not listed, including 1 and 6, maps to STATE_FAILED, so
        // getState(getStatus(s)) returns s for each of the seven states getStatus lists.
        switch (status) {
            case 2:
                return Download.STATE_QUEUED;
            case 3:
                return Download.STATE_DOWNLOADING;
            case 4:
                return Download.STATE_STOPPED;
            case 5:
                return Download.STATE_COMPLETED;
            case 7:
                return Download.STATE_REMOVING;
            case 8:
                return Download.STATE_RESTARTING;
            default:
                return Download.STATE_FAILED;
        }
    }

    /**
     * Any state not listed maps to 1, the same code createForNotFound uses.
     */
    public static int getStatus(int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return 2;
            case Download.STATE_STOPPED:
                return 4;
            case Download.STATE_DOWNLOADING:
                return 3;
            case Download.STATE_COMPLETED:
                return 5;
            case Download.STATE_FAILED:
                return 6;
            case Download.STATE_REMOVING:
                return 7;
            case Download.STATE_RESTARTING:
                return 8;
            default:
                return 1;
        }
    }
}
