/*
 * Drives the SDK's offline classes the way an app would and prints what they return.
 * downloadStatus builds a media3 Download by hand, with JSON request data of title, poster, folder
 * and metadata fields, and turns it into a DownloadStatus. It then stores that download in
 * media3's download index and asks isExpired both for it and for a status of media never stored.
 * downloadOptions starts a MediaHost over a local library folder and points the SDK at it. It asks
 * for one video's download options twice, by otp and then by token, waiting on the main looper for
 * each answer.
 */
package com.example.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadProgress;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.MainLooper;
import com.ralronia.aegis.core.util.Utils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.stubs.MediaHost;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the SDK's offline part, run under Robolectric: see the README for its command
 * and its -D properties.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineExample {

    @Test
    public void downloadStatus() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String mediaId = System.getProperty("mediaId", "sunrise");
        String title = System.getProperty("title", "Sunrise over the bay");
        int state = Integer.parseInt(System.getProperty("state", String.valueOf(Download.STATE_DOWNLOADING)));
        long bytes = Long.parseLong(System.getProperty("bytes", "3500000"));
        long length = Long.parseLong(System.getProperty("length", "5000000"));

        JSONObject meta = new JSONObject().put("duration", System.getProperty("duration", "90"));
        // dlspec is itself a JSON string whose dss.meta entry is another JSON string, so the
        // duration metadata is encoded twice.
        JSONObject data = new JSONObject()
                .put("title", title)
                .put("displayTitle", title)
                .put("posterPath", "posters/" + mediaId + ".jpg")
                .put("localStorageFolder", "offline/" + mediaId)
                .put("saved_offline", true)
                .put("description", "A morning at the harbour")
                .put("displayDescription", "A morning at the harbour")
                .put("dlspec", new JSONObject().put("dss.meta", meta.toString()).toString())
                .put("scrub_path", "scrub/" + mediaId + ".vtt");
        DownloadRequest request = new DownloadRequest.Builder(mediaId, Uri.parse("media/" + mediaId + ".wav"))
                .setData(data.toString().getBytes(StandardCharsets.UTF_8))
                .setKeySetId(("keys-" + mediaId).getBytes(StandardCharsets.UTF_8))
                .build();
        DownloadProgress progress = new DownloadProgress();
        progress.bytesDownloaded = bytes;
        // With the defaults, 3500000 * 100f / 5000000 gives 70.0 percent; a length of 0 or less
        // marks the percentage unset instead of dividing by zero.
        progress.percentDownloaded = length > 0 ? bytes * 100f / length : C.PERCENTAGE_UNSET;
        long now = System.currentTimeMillis();
        // Start and update time are both now; stop reason 0 and FAILURE_REASON_NONE describe a
        // download that was neither stopped nor failed.
        Download download = new Download(request, state, now, now, length, 0, Download.FAILURE_REASON_NONE, progress);

        DownloadStatus status = DownloadStatus.getDownloadStatus(context, download);
        print("DownloadStatus", status);
        print("mediaInfo", status.mediaInfo);
        System.out.println("scrubPreviewUrl = " + DownloadStatus.getScrubPreviewUrl(download));

        // Writes the download into a DefaultDownloadIndex over the app's standalone database, the
        // kind of index DownloadDatastore opens, so the two isExpired calls below set a stored
        // media id against one never stored.
        new DefaultDownloadIndex(new StandaloneDatabaseProvider(context)).putDownload(download);
        System.out.println("isExpired(" + mediaId + ") = " + status.isExpired(context));
        DownloadStatus notStored = DownloadStatus.createForNotFound(new MediaInfo(2, "not-stored", null, null, 0));
        System.out.println("isExpired(not-stored) = " + notStored.isExpired(context));
    }

    @Test
    public void downloadOptions() throws Exception {
        MediaHost host = new MediaHost(new File(System.getProperty("library", "stubs/mediahost/library")));
        System.setProperty("aegis.mediaHost", host.url());
        String videoId = System.getProperty("videoId", "sunrise");
        String otp = System.getProperty("otp", "otp-sunrise-1");
        // A one-element array, because the anonymous callback can change its contents but not a
        // captured local; it counts answers of either kind.
        int[] answers = {0};
        OptionsDownloader.Callback callback = new OptionsDownloader.Callback() {
            @Override
            public void onOptionsReceived(DownloadOptions options) {
                answers[0]++;
                try {
                    print("options", options.mediaInfo);
                    for (Track track : options.availableTracks) print("track", track);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onOptionsNotReceived(ErrorDescription e) {
                answers[0]++;
                System.out.println("options not received: " + e);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("downloadOptionsWithOtp(" + videoId + ", " + otp + ")");
        // The otp route takes a playbackInfo string built from the video id, while the token route
        // below takes the plain video id with the same otp as token.
        new OptionsDownloader(context).downloadOptionsWithOtp("library", Utils.getPlaybackInfoFromVideoId(videoId), otp, callback);
        // Each wait is on the running count, so the second request starts only after the first has
        // answered, successfully or not.
        MainLooper.idleUntil(() -> answers[0] == 1);
        System.out.println("downloadOptionsWithToken(" + videoId + ", " + otp + ")");
        new OptionsDownloader(context).downloadOptionsWithToken("library", videoId, otp, callback);
        MainLooper.idleUntil(() -> answers[0] == 2);
        host.stop();
    }

    /**
     * Prints every public instance field, inherited ones included as getFields returns them;
     * static fields are skipped, so Track's SET_ADAPTIVE and DISABLE_CAPTIONS never appear in a
     * track's listing.
     */
    static void print(String name, Object object) throws IllegalAccessException {
        System.out.println(name + ":");
        for (Field field : object.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) System.out.println("  " + field.getName() + " = " + field.get(object));
        }
    }
}
