package com.ralronia.aegis.core.download;

import android.content.Context;

public final class Downloads {
    private Downloads() {
    }

    /**
     * @return the download store of the application, one per application
     */
    public static DownloadDatastore getDatastore(Context context) {
        throw new UnsupportedOperationException("getDatastore");
    }
}
