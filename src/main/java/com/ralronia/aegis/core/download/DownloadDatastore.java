package com.ralronia.aegis.core.download;

import androidx.media3.exoplayer.offline.Download;

import java.io.IOException;

/**
 * The app's store of downloads, keyed by media id
 */
public final class DownloadDatastore {
    /**
     * @return the stored download of that media, or null when there is none
     */
    public Download getDownload(String mediaId) throws IOException {
        throw new UnsupportedOperationException("getDownload");
    }
}
