/*
 * Wraps one media3 DefaultDownloadIndex over a StandaloneDatabaseProvider of the given context.
 * The constructor is package-private, so instances come from Downloads.getDatastore, one per
 * application.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;

import java.io.IOException;

/**
 * The app's store of downloads, keyed by media id: media3's own download index
 */
public final class DownloadDatastore {
    private final DefaultDownloadIndex downloadIndex;

    DownloadDatastore(Context context) {
        downloadIndex = new DefaultDownloadIndex(new StandaloneDatabaseProvider(context));
    }

    /**
     * @return the stored download of that media, or null when there is none
     */
    public Download getDownload(String mediaId) throws IOException {
        // Passes straight to the index, which throws IOException when its database cannot be read.
        return downloadIndex.getDownload(mediaId);
    }
}
