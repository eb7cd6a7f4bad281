/*
 * Immutable value. In VdoPlayer a track's id is its index in the player's current track list, and
 * the two sentinels are recognised by reference, so only these instances, not an equal new Track,
 * get their special handling.
 */
package com.ralronia.aegis.media;

/**
 * A track of a video: its id, its type (1 video, 2 audio, 3 captions), its language, bitrate in
 * bits per second and size in bytes (0 when unknown).
 */
public final class Track {
    /**
     * Selecting it returns the player to adaptive track selection.
     */
    public static final Track SET_ADAPTIVE = new Track(-1, 0, null, 0, 0);
    /**
     * Selecting it turns captions off.
     */
    public static final Track DISABLE_CAPTIONS = new Track(-2, 3, null, 0, 0);

    public final int id;
    public final int type;
    public final String language;
    public final int bitrate;
    public final long size;

    public Track(int id, int type, String language, int bitrate, long size) {
        this.id = id;
        this.type = type;
        this.language = language;
        this.bitrate = bitrate;
        this.size = size;
    }
}
