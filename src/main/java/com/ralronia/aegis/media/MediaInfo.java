/*
 * Immutable value that OptionsRequest.mediaInfo builds, always with type 2, for both download
 * options and the video VdoPlayer plays; built that way, a missing title or description is an
 * empty string.
 */
package com.ralronia.aegis.media;

/**
 * A video as the SDK hands it to its callers
 */
public final class MediaInfo {
    public final int type;
    /**
     * Id of the media; also the key of its download in the datastore.
     */
    public final String mediaId;
    public final String title;
    public final String description;
    /**
     * Duration in milliseconds.
     */
    public final long duration;

    public MediaInfo(int type, String mediaId, String title, String description, long duration) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.duration = duration;
    }
}
