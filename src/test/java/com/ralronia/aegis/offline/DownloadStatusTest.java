package com.ralronia.aegis.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.media.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadStatusTest {

    @Test
    public void statusCodesMapBothWays() {
        for (int status = 2; status <= 8; status++) {
            if (status != 6) assertEquals(status, DownloadStatus.getStatus(DownloadStatus.getState(status)));
        }
        assertEquals(6, DownloadStatus.getStatus(Download.STATE_FAILED));
        assertEquals(1, DownloadStatus.getStatus(99));
        assertEquals(Download.STATE_FAILED, DownloadStatus.getState(1));
        assertEquals(Download.STATE_FAILED, DownloadStatus.getState(6));

        MediaInfo mediaInfo = new MediaInfo(2, "vid1", "Title", null, 90000);
        DownloadStatus notFound = DownloadStatus.createForNotFound(mediaInfo);
        assertEquals(1, notFound.status);
        assertEquals(DownloadStatus.PERCENTAGE_UNSET, notFound.reason);
        assertEquals("vid1", notFound.mediaInfo.mediaId);
        assertNull(notFound.localStorageFolder);
        assertEquals(0, notFound.totalSizeBytes);
        assertEquals(0, notFound.downloadPercent);
        assertFalse(notFound.isSavedOffline);
    }
}
