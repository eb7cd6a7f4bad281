/*
 * Holds media3 load error policies for DRM; LoadErrorPolicy passes 2 to
 * DefaultLoadErrorHandlingPolicy, whose constructor takes the minimum retry count of a loadable.
 */
package com.ralronia.aegis.core.drm;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public final class DrmPolicies {
    private DrmPolicies() {
    }

    /**
     * Load error handling of DRM licence requests: media3's default, retried at most twice.
     */
    public static final class LoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
        public LoadErrorPolicy() {
            super(2);
        }
    }
}
