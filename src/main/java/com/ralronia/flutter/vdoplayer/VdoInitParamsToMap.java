/*
 * Builds the embedInfo map from init parameters, using the same two keys that
 * EmbedInfoToVdoInitParams reads back.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link VdoInitParams} as the embedInfo map sent to Dart
 */
class VdoInitParamsToMap {
    static Map<String, Object> convert(VdoInitParams params) {
        Map<String, Object> map = new HashMap<>();
        map.put("otp", params.otp);
        map.put("playbackInfo", params.playbackInfo);
        return map;
    }
}
