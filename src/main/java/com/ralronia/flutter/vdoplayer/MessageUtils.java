package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import java.util.List;
import java.util.Map;

/**
 * Plain maps and lists of the SDK's objects, sent to Dart.
 */
class MessageUtils {
    static Map<String, Object> errorInfoMap(ErrorDescription errorDescription) {
        throw new UnsupportedOperationException("errorInfoMap");
    }

    static String playerStateName(int playbackState) {
        throw new UnsupportedOperationException("playerStateName");
    }

    static Map<String, Object> loadResultMap(MediaInfo mediaInfo) {
        throw new UnsupportedOperationException("loadResultMap");
    }

    static List<Map<String, Object>> trackMapList(Track[] tracks) {
        throw new UnsupportedOperationException("trackMapList");
    }
}
