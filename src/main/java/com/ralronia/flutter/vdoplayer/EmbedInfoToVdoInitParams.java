/*
 * Reads the "otp" and "playbackInfo" strings from a map sent by Dart to build player init
 * parameters.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.Map;

/**
 * The embedInfo map from Dart as {@link VdoInitParams}
 */
class EmbedInfoToVdoInitParams {
    private final Map<String, Object> embedInfo;

    EmbedInfoToVdoInitParams(Map<String, Object> embedInfo) {
        this.embedInfo = embedInfo;
    }

    VdoInitParams convert() {
        // A missing key yields null; a value that is not a String throws ClassCastException.
        return new VdoInitParams((String) embedInfo.get("otp"), (String) embedInfo.get("playbackInfo"));
    }
}
