package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.player.VdoInitParams;

import java.util.Map;

/**
 * {@link VdoInitParams} as the embedInfo map sent to Dart
 */
class VdoInitParamsToMap {
    static Map<String, Object> convert(VdoInitParams params) {
        throw new UnsupportedOperationException("convert");
    }
}
