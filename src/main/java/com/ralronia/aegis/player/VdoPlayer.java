package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * Plays a video. Playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public interface VdoPlayer {
    void addPlaybackEventListener(PlaybackEventListener listener);

    void load(VdoInitParams params);

    void stop();

    void seekTo(long millis);

    long getDuration();

    long getCurrentTime();

    long getBufferedTime();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    int getPlaybackState();

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    /**
     * @return a named value of the loaded video, null for an unknown name
     */
    Object getPlaybackProperty(String name);

    Track[] getAvailableTracks();

    Track[] getSelectedTracks();

    void setSelectedTracks(Track[] tracks);

    MediaInfo getCurrentMedia();

    interface PlaybackEventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onSeekTo(long millis);

        void onProgress(long millis);

        void onBufferUpdate(long millis);

        void onPlaybackSpeedChanged(float playbackSpeed);

        void onLoading(VdoInitParams vdoInitParams);

        void onLoaded(VdoInitParams vdoInitParams);

        void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        void onMediaEnded(VdoInitParams vdoInitParams);

        void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription);

        void onTracksChanged(Track[] available, Track[] selected);
    }
}
