/*
 * Pairs a video with its downloadable tracks; OptionsRequest.start builds it from metadata, and
 * the array is held as passed in.
 */
package com.ralronia.aegis.offline;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * What can be downloaded of a video, handed to {@link OptionsDownloader.Callback}
 */
public final class DownloadOptions {
    public final MediaInfo mediaInfo;
    public final Track[] availableTracks;

    public DownloadOptions(MediaInfo mediaInfo, Track[] availableTracks) {
        this.mediaInfo = mediaInfo;
        this.availableTracks = availableTracks;
    }
}
