/*
 * Caches one DownloadDatastore per application context in a WeakHashMap. getDatastore is
 * synchronized so two threads cannot build two stores, and any context of the app maps to the same
 * entry.
 */
package com.ralronia.aegis.core.download;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class Downloads {
    private static final Map<Context, DownloadDatastore> DATASTORES = new WeakHashMap<>();

    private Downloads() {
    }

    /**
     * @return the download store of the application, one per application
     */
    public static synchronized DownloadDatastore getDatastore(Context context) {
        return DATASTORES.computeIfAbsent(context.getApplicationContext(), DownloadDatastore::new);
    }
}
