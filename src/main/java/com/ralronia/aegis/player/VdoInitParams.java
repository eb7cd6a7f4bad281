/*
 * VdoPlayer tells loads apart by the identity of this object, so each load needs its own instance;
 * configMap stays mutable.
 */
package com.ralronia.aegis.player;

import java.util.Map;

/**
 * What a player needs to load a video.
 */
public final class VdoInitParams {
    public final String otp;
    public final String playbackInfo;
    public Map<String, String> configMap;

    public VdoInitParams(String otp, String playbackInfo) {
        this.otp = otp;
        this.playbackInfo = playbackInfo;
    }
}
