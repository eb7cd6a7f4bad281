/*
 * Turns SDK error, media, track and player-state values into HashMaps, lists and strings, using
 * the key names the Dart side reads. Each method builds fresh containers on every call, so a
 * result can go straight to a channel without sharing state with earlier calls.
 */
package com.ralronia.flutter.vdoplayer;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain maps and lists of the SDK's objects, sent to Dart.
 */
class MessageUtils {
    /**
     * Indexed by playback state minus one, so states 1 to 4 map in order.
     */
    private static final String[] PLAYER_STATE_NAMES = {"idle", "buffering", "ready", "ended"};

    static Map<String, Object> errorInfoMap(ErrorDescription errorDescription) {
        Map<String, Object> map = new HashMap<>();
        map.put("errorCode", errorDescription.errorCode);
        map.put("errorMsg", errorDescription.errorMsg);
        map.put("httpStatusCode", errorDescription.httpStatusCode);
        return map;
    }

    static String playerStateName(int playbackState) {
        // Example: state 3 gives index 2, "ready". States 0 or 5 fall outside 1..4 and give
        // "unknown" instead of an index error.
        return playbackState >= 1 && playbackState <= 4 ? PLAYER_STATE_NAMES[playbackState - 1] : "unknown";
    }

    static Map<String, Object> loadResultMap(MediaInfo mediaInfo) {
        Map<String, Object> map = new HashMap<>();
        map.put("mediaId", mediaInfo.mediaId);
        map.put("title", mediaInfo.title);
        map.put("description", mediaInfo.description);
        map.put("duration", mediaInfo.duration);
        return map;
    }

    static List<Map<String, Object>> trackMapList(Track[] tracks) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Keeps array order; an empty array yields an empty list.
        for (Track track : tracks) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", track.id);
            map.put("type", track.type);
            map.put("language", track.language);
            map.put("bitrate", track.bitrate);
            list.add(map);
        }
        return list;
    }
}
