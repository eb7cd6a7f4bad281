/*
 * Checks how DownloadStatus maps media3 download states to its own status codes and reads the JSON
 * stored in a download request's data. Most downloads are built in memory by a helper. The expiry
 * test instead stores two in a real media3 download index, so isExpired can find them by media id.
 */
package com.ralronia.aegis.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadProgress;
import androidx.media3.exoplayer.offline.DownloadRequest;

import com.ralronia.aegis.MainLooper;
import com.ralronia.aegis.media.MediaInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadStatusTest {
    /**
     * Request data holding every field the status reads; the dlspec duration is in seconds.
     */
    private static final String FULL = "{\"title\":\"T\",\"displayTitle\":\"DT\",\"posterPath\":\"p.jpg\","
            + "\"localStorageFolder\":\"dir\",\"saved_offline\":true,\"description\":\"D\",\"displayDescription\":\"DD\","
            + "\"dlspec\":{\"dss.meta\":{\"duration\":\"90\"}},\"scrub_path\":\"s.vtt\"}";

    /**
     * Builds a download with start time 1, update time 2, stop reason 0 and 800 bytes downloaded.
     * The length, percent, state and key set id vary per case.
     */
    private static Download download(String id, String data, byte[] keySetId, int state, long length, float percent) {
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse("media/" + id))
                .setData(data.getBytes(StandardCharsets.UTF_8)).setKeySetId(keySetId).build();
        DownloadProgress progress = new DownloadProgress();
        progress.bytesDownloaded = 800;
        progress.percentDownloaded = percent;
        return new Download(request, state, 1, 2, length, 0, Download.FAILURE_REASON_NONE, progress);
    }

    @Test
    public void statusCodesMapBothWays() {
        // Codes 2 to 8 round-trip except 6, because both 1 and 6 map to STATE_FAILED and
        // STATE_FAILED maps back only to 6.
        for (int status = 2; status <= 8; status++) {
            if (status != 6) assertEquals(status, DownloadStatus.getStatus(DownloadStatus.getState(status)));
        }
        assertEquals(6, DownloadStatus.getStatus(Download.STATE_FAILED));
        // An unknown state such as 99 falls back to status 1.
        assertEquals(1, DownloadStatus.getStatus(99));
        assertEquals(Download.STATE_FAILED, DownloadStatus.getState(1));
        assertEquals(Download.STATE_FAILED, DownloadStatus.getState(6));

        MediaInfo mediaInfo = new MediaInfo(2, "vid1", "Title", null, 90000);
        // A not-found status keeps the given MediaInfo, uses status 1 and reason PERCENTAGE_UNSET,
        // and is never marked saved offline.
        DownloadStatus notFound = DownloadStatus.createForNotFound(mediaInfo);
        assertEquals(1, notFound.status);
        assertEquals(DownloadStatus.PERCENTAGE_UNSET, notFound.reason);
        assertEquals("vid1", notFound.mediaInfo.mediaId);
        assertFalse(notFound.isSavedOffline);
    }

    @Test
    public void statusOfDownloadReadsRequestData() {
        Download download = download("vid1", FULL, null, Download.STATE_DOWNLOADING, 1000, 100.3f);
        DownloadStatus status = DownloadStatus.getDownloadStatus(RuntimeEnvironment.getApplication(), download);
        assertEquals(3, status.status);
        assertEquals(1001, status.reason);
        // A reported 100.3 percent comes back as 100.
        assertEquals(100, status.downloadPercent);
        assertEquals(1000, status.totalSizeBytes);
        assertEquals(800, status.bytesDownloaded);
        // lastModifiedTimestamp is the download's update time, 2, not its start time, 1.
        assertEquals(2, status.lastModifiedTimestamp);
        assertEquals("dir", status.localStorageFolder);
        assertEquals("p.jpg", status.poster);
        assertTrue(status.isSavedOffline);
        assertEquals("DT", status.displayTitle);
        assertEquals("DD", status.displayDescription);
        assertNull(status.lastPlayedAt);
        assertEquals("vid1", status.mediaInfo.mediaId);
        assertEquals("T", status.mediaInfo.title);
        assertEquals("D", status.mediaInfo.description);
        // The dlspec duration of "90" seconds becomes 90000 ms.
        assertEquals(90000, status.mediaInfo.duration);
        assertEquals("s.vtt", DownloadStatus.getScrubPreviewUrl(download));
        // A completed download reports 100 even when its progress says 99.2.
        assertEquals(100, DownloadStatus.getDownloadStatus(download("v", FULL, null, Download.STATE_COMPLETED, 1000, 99.2f)).downloadPercent);
        // In FULL only the duration holds "90", so replace turns it into "90.5"; it is read as
        // 90500 ms, keeping the fractional second.
        assertEquals(90500, DownloadStatus.getDownloadStatus(download("v", FULL.replace("90", "90.5"), null, 0, 0, 0)).mediaInfo.duration);
    }

    @Test
    public void unreadableRequestDataKeepsDefaults() {
        // Data that is not JSON leaves title, folder, saved flag and duration at their defaults
        // instead of throwing.
        DownloadStatus notJson = DownloadStatus.getDownloadStatus(download("v", "not json", null, Download.STATE_QUEUED, 1000, 10));
        assertNull(notJson.mediaInfo.title);
        assertNull(notJson.localStorageFolder);
        assertFalse(notJson.isSavedOffline);
        assertEquals(0, notJson.mediaInfo.duration);
        // Without readable data the scrub preview falls back to an empty string rather than null.
        assertEquals("", DownloadStatus.getScrubPreviewUrl(download("v", "not json", null, 0, 0, 0)));

        // Valid JSON without dlspec still yields the title and saved flag. The duration stays 0,
        // and an unset length and percent give -1.
        DownloadStatus noSpec = DownloadStatus.getDownloadStatus(download("v", "{\"title\":\"T\",\"saved_offline\":true}", null, Download.STATE_QUEUED, C.LENGTH_UNSET, C.PERCENTAGE_UNSET));
        assertEquals("T", noSpec.mediaInfo.title);
        assertTrue(noSpec.isSavedOffline);
        assertEquals(0, noSpec.mediaInfo.duration);
        assertEquals(-1, noSpec.downloadPercent);
    }

    @Test
    public void offlineCopyExpiresWithoutLicenceTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A real index on the application's database, holding the downloads that isExpired looks
        // up by media id below.
        DefaultDownloadIndex index = new DefaultDownloadIndex(new StandaloneDatabaseProvider(context));
        index.putDownload(download("stored", FULL, "keys".getBytes(), Download.STATE_COMPLETED, 1000, 100));
        index.putDownload(download("nokeys", FULL, null, Download.STATE_COMPLETED, 1000, 100));

        // A media id with no stored download counts as expired.
        assertTrue(DownloadStatus.createForNotFound(new MediaInfo(2, "absent", null, null, 0)).isExpired(context));
        // A stored download with a key set id also reads as expired, without any ErrorReporter
        // entry.
        assertTrue(DownloadStatus.createForNotFound(new MediaInfo(2, "stored", null, null, 0)).isExpired(context));
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").isEmpty());
        // A completed download without a key set id is expired too and logs exactly one
        // ErrorReporter entry.
        assertTrue(DownloadStatus.createForNotFound(new MediaInfo(2, "nokeys", null, null, 0)).isExpired(context));
        assertEquals(1, ShadowLog.getLogsForTag("ErrorReporter").size());
        // Waits until the license helper's thread has exited, so no background thread outlives the
        // test.
        assertTrue(MainLooper.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ExoPlayer:OfflineLicenseHelper"))));
    }
}
