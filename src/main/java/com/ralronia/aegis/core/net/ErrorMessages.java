/*
 * Maps an error code to its fixed message; only 5127 to 5131 have their own text. Every other
 * code, such as the 5126 VdoPlayer uses for an unreadable playbackInfo or an unexpected response,
 * falls to the default fetch message.
 */
package com.ralronia.aegis.core.net;

/**
 * Messages of the SDK's error codes
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String getMessage(int errorCode) {
        switch (errorCode) {
            case 5127:
                return "Video metadata request refused by the media host";
            case 5128:
                return "Media host error fetching video metadata";
            case 5129:
                return "Network error fetching video metadata";
            case 5130:
                return "Video metadata could not be read";
            case 5131:
                return "Playback error";
            default:
                return "Error fetching video metadata";
        }
    }
}
