// Stand-in for the device's Widevine DRM, which Robolectric lacks: opens sessions and restores
// key sets, but holds no licence and makes none, so every key set has no licence or playback
// time left.
package com.ralronia.stubs;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static int sessions;

    @Implementation
    protected byte[] openSessionNative(int level) {
        return ("session" + ++sessions).getBytes();
    }

    /**
     * Loads no keys, unlike MediaDrm.restoreKeys, which restores the stored licence into the
     * session.
     */
    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        status.put("LicenseDurationRemaining", "0");
        status.put("PlaybackDurationRemaining", "0");
        return status;
    }
}
