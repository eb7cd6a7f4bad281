/*
 * load turns the playbackInfo into a media host url and fetches the metadata on HttpRequester's
 * thread. The answer comes back on the main looper, where play parses it into a MediaItem with VTT
 * subtitles and prepares ExoPlayer. ExoPlayer reports through this object's Player.Listener
 * methods, which turn each media3 callback into PlaybackEventListener events, tagging load events
 * with the current params. params identifies the live load, loaded separates load errors from
 * playback errors, and setSelectedTracks indexes into the track lists that onTracksChanged
 * rebuilds.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.ralronia.aegis.core.errors.ErrorLogger;
import com.ralronia.aegis.core.net.ErrorMessages;
import com.ralronia.aegis.core.net.HttpRequester;
import com.ralronia.aegis.core.support.OptionsRequest;
import com.ralronia.aegis.core.util.Utils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a video of the media host on media3's ExoPlayer, its captions as sidecar subtitles.
 * Playback states: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public final class VdoPlayer implements Player.Listener {
    private final ExoPlayer player;
    private final HttpRequester metadataFetcher;
    /**
     * Iterated directly by every event, so a listener must not add or remove listeners from inside
     * a callback, or the loop throws ConcurrentModificationException.
     */
    private final List<PlaybackEventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Sends position and buffered position to every listener, then reposts itself 500 ms later;
     * onIsPlayingChanged starts and stops the chain, and release removes it.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            for (PlaybackEventListener listener : listeners) {
                listener.onProgress(getCurrentTime());
                listener.onBufferUpdate(getBufferedTime());
            }
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Params of the newest load; answers whose clientData is not this very object belong to a
     * superseded load and are dropped.
     */
    private VdoInitParams params;
    private JSONObject metadata;
    private MediaInfo media;
    /**
     * False from each load until its first STATE_READY, so onLoaded fires once per load and errors
     * before then count as load errors.
     */
    private boolean loaded;
    /**
     * Available tracks by id, and the ExoPlayer track that each id selects.
     */
    private final List<Track> tracks = new ArrayList<>();
    /**
     * Same length and order as tracks: overrides.get(id) is the ExoPlayer selection for the track
     * with that id.
     */
    private final List<TrackSelectionOverride> overrides = new ArrayList<>();
    private final List<Track> selected = new ArrayList<>();

    public VdoPlayer(Context context, SurfaceView surfaceView) {
        player = new ExoPlayer.Builder(context).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(this);
        metadataFetcher = new HttpRequester(context);
    }

    public void addPlaybackEventListener(PlaybackEventListener listener) {
        listeners.add(listener);
    }

    public void removePlaybackEventListener(PlaybackEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fetches the video's metadata from the media host with the otp, then plays its media.
     */
    public void load(VdoInitParams params) {
        this.params = params;
        loaded = false;
        // Listeners hear onLoading before the playbackInfo is read, so even a bad one gives
        // onLoading followed by onLoadError.
        for (PlaybackEventListener listener : listeners) listener.onLoading(params);
        String url;
        try {
            url = Utils.getMediaHostUrl() + "/api/meta/" + Utils.getVideoIdFromPlaybackInfo(params.playbackInfo);
        } catch (UnsupportedEncodingException | JSONException e) {
            // An unreadable playbackInfo gives code 5126, which has the default message, and
            // status -1; no request is made.
            loadError(5126, -1);
            return;
        }
        // For example video "sunrise" with otp "otp-sunrise-1" asks for
        // <host>/api/meta/sunrise/player/otp-sunrise-1; a null or empty otp leaves the /player
        // part out.
        if (params.otp != null && !params.otp.isEmpty()) url += "/player/" + params.otp;
        metadataFetcher.request(url, params, new HttpRequester.Listener() {
            @Override
            public void onSuccess(Object clientData, int respcode, String resptext, long reqtimeMillis, @Nullable String debugString) {
                if (clientData == VdoPlayer.this.params) play(resptext);
            }

            @Override
            public void onFailure(Object clientData, int respcode, String resptext, Throwable cause, @Nullable String debugString) {
                // Status 500 and up gives 5128, and 400 to 499 gives 5127. Below 400, an
                // IOException cause gives 5129 and anything else 5126, so a connection failure
                // reports 5129 with status 0.
                if (clientData == VdoPlayer.this.params) loadError(respcode >= 500 ? 5128 : respcode >= 400 ? 5127 : cause instanceof IOException ? 5129 : 5126, respcode);
            }

            @Override
            public void onErrorReport(Object clientData, int errorcode, String errorMsg, boolean isFatal) {
                // Logged without the clientData check, so reports of superseded loads are logged
                // too.
                ErrorLogger.getInstance().log(errorcode, errorMsg, isFatal);
            }
        });
    }

    /**
     * metadata and media are assigned as parsing goes. When captions or media is missing they
     * already hold the new video while a 5130 load error is reported. Each captions entry needs
     * url and language and becomes a VTT subtitle in that language.
     */
    private void play(String resptext) {
        try {
            metadata = new JSONObject(resptext);
            media = OptionsRequest.mediaInfo(metadata);
            JSONArray captions = metadata.getJSONArray("captions");
            List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
            for (int i = 0; i < captions.length(); i++) {
                JSONObject caption = captions.getJSONObject(i);
                subtitles.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.getString("url")))
                        .setMimeType(MimeTypes.TEXT_VTT).setLanguage(caption.getString("language")).build());
            }
            player.setMediaItem(new MediaItem.Builder().setMediaId(media.mediaId).setUri(metadata.getString("media"))
                    .setSubtitleConfigurations(subtitles).build());
            // Loading starts here; success shows up later as STATE_READY in
            // onPlaybackStateChanged.
            player.prepare();
        } catch (JSONException e) {
            loadError(5130, -1);
        }
    }

    private void loadError(int errorCode, int httpStatusCode) {
        ErrorDescription error = new ErrorDescription(errorCode, ErrorMessages.getMessage(errorCode), httpStatusCode);
        // Tags the error with the current params, which is the failed load, since superseded
        // answers never get here.
        for (PlaybackEventListener listener : listeners) listener.onLoadError(params, error);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY && !loaded) {
            loaded = true;
            for (PlaybackEventListener listener : listeners) listener.onLoaded(params);
        }
        // Every state change is also sent as onPlayerStateChanged with the current playWhenReady,
        // so listeners follow buffering and ending as well as play and pause. On STATE_ENDED this
        // comes before onMediaEnded.
        onPlayWhenReadyChanged(player.getPlayWhenReady(), 0);
        if (playbackState == Player.STATE_ENDED) {
            for (PlaybackEventListener listener : listeners) listener.onMediaEnded(params);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        for (PlaybackEventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, player.getPlaybackState());
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Removing first keeps at most one update chain pending; running at once gives an update
        // as soon as playback starts.
        handler.removeCallbacks(progressUpdate);
        if (isPlaying) progressUpdate.run();
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            for (PlaybackEventListener listener : listeners) listener.onSeekTo(newPosition.positionMs);
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        for (PlaybackEventListener listener : listeners) listener.onPlaybackSpeedChanged(playbackParameters.speed);
    }

    @Override
    public void onTracksChanged(Tracks exoTracks) {
        tracks.clear();
        overrides.clear();
        selected.clear();
        for (Tracks.Group group : exoTracks.getGroups()) {
            // Maps media3 track types to 1 video, 2 audio, 3 text, and any other group type to 0.
            int type = group.getType() == C.TRACK_TYPE_VIDEO ? 1 : group.getType() == C.TRACK_TYPE_AUDIO ? 2 : group.getType() == C.TRACK_TYPE_TEXT ? 3 : 0;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                // Ids count across all groups: a video group of 3 tracks followed by an audio
                // group of 2 gives ids 0 to 2 and 3 to 4. A negative, unset bitrate becomes 0, and
                // size is always 0.
                Track track = new Track(tracks.size(), type, format.language, Math.max(format.bitrate, 0), 0);
                tracks.add(track);
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                if (group.isTrackSelected(i)) selected.add(track);
            }
        }
        // Ids from before this rebuild are stale; callers must use the arrays sent here or
        // returned afterwards.
        for (PlaybackEventListener listener : listeners) listener.onTracksChanged(getAvailableTracks(), getSelectedTracks());
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Before the first STATE_READY an error is load error 5131 with status -1; afterwards it
        // goes to onError, with media3's error code name appended to the message.
        if (!loaded) {
            loadError(5131, -1);
            return;
        }
        ErrorDescription description = new ErrorDescription(5131, ErrorMessages.getMessage(5131) + ": " + error.getErrorCodeName(), -1);
        for (PlaybackEventListener listener : listeners) listener.onError(params, description);
    }

    public void stop() {
        player.stop();
    }

    /**
     * Stops the player for good: no answer of a pending load and no update reaches the listeners.
     */
    public void release() {
        // The progress chain is removed and the fetcher cancelled before the player is released;
        // the fetcher's cancel is permanent, so this instance can no longer complete a load.
        handler.removeCallbacks(progressUpdate);
        metadataFetcher.cancel();
        player.release();
    }

    public void seekTo(long millis) {
        player.seekTo(millis);
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentTime() {
        return player.getCurrentPosition();
    }

    public long getBufferedTime() {
        return player.getBufferedPosition();
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public float getPlaybackSpeed() {
        return player.getPlaybackParameters().speed;
    }

    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    /**
     * @return a named value of the loaded video's metadata, null for an unknown name
     */
    public Object getPlaybackProperty(String name) {
        // metadata.opt gives null for a missing name, and every name is null before any metadata
        // was parsed; "title" returns the metadata's title string.
        return metadata == null ? null : metadata.opt(name);
    }

    public Track[] getAvailableTracks() {
        return tracks.toArray(new Track[0]);
    }

    public Track[] getSelectedTracks() {
        return selected.toArray(new Track[0]);
    }

    /**
     * Selects each track, or with {@link Track#SET_ADAPTIVE} returns video to adaptive selection, or with
     * {@link Track#DISABLE_CAPTIONS} turns captions off.
     */
    public void setSelectedTracks(Track[] selection) {
        // Starts from the current parameters, so overrides from earlier calls that this selection
        // does not replace stay in force.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        for (Track track : selection) {
            if (track == Track.SET_ADAPTIVE) {
                builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            } else if (track == Track.DISABLE_CAPTIONS) {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            } else {
                // track.id must index the current overrides list, otherwise get throws
                // IndexOutOfBoundsException. setOverrideForType replaces any earlier override of
                // that type, and the type is re-enabled. So in [DISABLE_CAPTIONS, captionTrack]
                // the later caption track turns captions back on.
                TrackSelectionOverride override = overrides.get(track.id);
                builder.setOverrideForType(override);
                builder.setTrackTypeDisabled(override.getType(), false);
            }
        }
        player.setTrackSelectionParameters(builder.build());
    }

    /**
     * @return the loaded video
     */
    public MediaInfo getCurrentMedia() {
        // Null until play has parsed some metadata; after a failed play it may already hold the
        // new video.
        return media;
    }

    /**
     * Playback events; each is a no-op until overridden.
     */
    public interface PlaybackEventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onSeekTo(long millis) {
        }

        default void onProgress(long millis) {
        }

        default void onBufferUpdate(long millis) {
        }

        default void onPlaybackSpeedChanged(float playbackSpeed) {
        }

        default void onLoading(VdoInitParams vdoInitParams) {
        }

        default void onLoaded(VdoInitParams vdoInitParams) {
        }

        default void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        }

        default void onMediaEnded(VdoInitParams vdoInitParams) {
        }

        default void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
        }

        default void onTracksChanged(Track[] available, Track[] selected) {
        }
    }
}
