package com.ralronia.aegis.media;

/**
 * A track of a video: its id, its type (3 is captions) and its language.
 */
public final class Track {
    /**
     * Selecting it returns the player to adaptive track selection.
     */
    public static final Track SET_ADAPTIVE = new Track(-1, 0, null);
    /**
     * Selecting it turns captions off.
     */
    public static final Track DISABLE_CAPTIONS = new Track(-2, 3, null);

    public final int id;
    public final int type;
    public final String language;

    public Track(int id, int type, String language) {
        this.id = id;
        this.type = type;
        this.language = language;
    }
}
