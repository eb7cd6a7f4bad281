/*
 * Runs the Flutter plugin end to end against a MediaHost stub, with a FlutterHost driving method
 * calls and platform views on a real FragmentActivity. FlutterHost records every call result,
 * event and callback as a text line in its log. Results appear as "method -> value" and events as
 * "event: {...}", so the tests check log contents and order. Asynchronous outcomes are awaited
 * with FlutterHost.await or MainLooper.idleUntil.
 */
package com.ralronia.flutter.vdoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.example.app.FlutterHost;
import com.ralronia.aegis.MainLooper;
import com.ralronia.aegis.core.util.Utils;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;
import com.ralronia.stubs.MediaHost;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class VdoPlayerPluginTest {
    private MediaHost host;
    private FragmentActivity activity;
    private FlutterHost flutter;
    private PlatformView view;

    @Before
    public void start() throws Exception {
        host = new MediaHost(new File("stubs/mediahost/library"));
        System.setProperty("aegis.mediaHost", host.url());
        // A FragmentActivity, since the platform view adds a fragment; a plain Activity is covered
        // by the last test.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        flutter = new FlutterHost(activity);
    }

    @After
    public void stop() {
        host.stop();
        System.clearProperty("aegis.mediaHost");
    }

    /**
     * Every load uses the same OTP and playback info derived from the id, so only the id and the
     * restore flag vary.
     */
    private void load(String videoId, boolean restore) throws Exception {
        flutter.call("load", Map.of("restore", restore, "embedInfo", Map.of("otp", "otp-sunrise-1",
                "playbackInfo", Utils.getPlaybackInfoFromVideoId(videoId))));
    }

    private void loaded(boolean showControls) throws Exception {
        // Creation params as Dart would send them; an aspectRatio of 1.5 differs from the
        // fragment's default.
        view = flutter.createView(Map.of("showControls", showControls, "aspectRatio", 1.5));
        load("sunrise", false);
        assertTrue(flutter.await("load -> "));
    }

    /**
     * Counts log lines that contain the text, not total occurrences.
     */
    private int count(String text) {
        return (int) flutter.log.stream().filter(line -> line.contains(text)).count();
    }

    private String last(String text) {
        List<String> log = flutter.log;
        // Scans from newest to oldest and returns null when nothing matches.
        for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).contains(text)) return log.get(i);
        return null;
    }

    private String selectedTracks() {
        String event = last("name=onTracksChanged");
        // Throws if no onTracksChanged event has been logged yet, so it is only used after a load.
        return event.substring(event.indexOf("selected="));
    }

    @Test
    public void createdViewAnswersLoadAfterOnLoaded() throws Exception {
        loaded(false);
        // The first created view gets id 1.
        assertTrue(flutter.log.contains("onPlatformPlayerCreated: 1"));
        int onLoaded = flutter.log.indexOf(last("onLoaded: "));
        String answer = last("load -> ");
        // The load result must come after the onLoaded callback, not as soon as loading starts.
        assertTrue(onLoaded < flutter.log.indexOf(answer));
        assertTrue(answer.contains("mediaId=sunrise") && answer.contains("duration=3000"));
        // The French caption track is among the reported tracks.
        assertTrue(last("name=onTracksChanged").contains("language=fr"));
    }

    @Test
    public void restoreKeepsTheLoadAndIsAnsweredOnLoaded() throws Exception {
        // Empty creation params: controls hidden and the default aspect ratio.
        view = flutter.createView(Map.of());
        load("sunrise", false);
        // A restoring load while the first one runs starts no second load and is answered when the
        // first completes.
        load("sunrise", true);
        assertTrue(flutter.await("load -> "));
        assertEquals(1, count("onLoading"));
        assertEquals(1, count("load -> "));
    }

    @Test
    public void playbackCallsAnswer() throws Exception {
        loaded(false);
        flutter.call("getDuration", null);
        flutter.call("setPlaybackSpeed", 1.5);
        flutter.call("seek", 1000);
        flutter.call("getPlaybackAndBufferedPositions", null);
        flutter.call("getPlaybackProperty", "title");
        flutter.call("getPlaybackProperty", "nothing");
        flutter.call("setPlayWhenReady", false);
        flutter.call("getPlayWhenReady", null);
        flutter.call("stop", null);
        flutter.call("packUp", null);
        flutter.call("cast", null);
        // Setters answer null, an unknown property answers null, and cast answers notImplemented.
        assertTrue(flutter.log.containsAll(List.of("getDuration -> 3000", "setPlaybackSpeed -> null", "seek -> null",
                "onSeekTo: 1000", "getPlaybackProperty -> Sunrise over the bay", "getPlaybackProperty -> null",
                "setPlayWhenReady -> null", "getPlayWhenReady -> false", "stop -> null", "packUp -> null", "cast -> notImplemented")));
        // After the seek to 1000 ms the reported playback position is 1000.
        assertTrue(last("getPlaybackAndBufferedPositions -> ").contains("position=1000"));
        assertTrue(last("name=onPlaybackSpeedChanged").contains("value=1.5"));
    }

    @Test
    public void tracksAndCaptionsAreSelected() throws Exception {
        loaded(false);
        // Caption selection applies asynchronously, so the test waits for the tracks event to show
        // French.
        flutter.call("setSubtitleLanguage", "fr");
        assertTrue(MainLooper.idleUntil(() -> selectedTracks().contains("language=fr")));
        flutter.call("setAdaptive", null);
        // An unknown caption language answers false; the audio and video calls, including index
        // 99, answer null.
        flutter.call("setSubtitleLanguage", "de");
        flutter.call("setAudioTrack", 0);
        flutter.call("setVideoTrack", 99);
        long end = System.currentTimeMillis() + 500;
        // After half a second of looper time French captions are still selected, so none of these
        // calls changed them.
        MainLooper.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(selectedTracks().contains("language=fr"));
        // Null turns captions off, leaving no type-3 track selected.
        flutter.call("setSubtitleLanguage", null);
        assertTrue(MainLooper.idleUntil(() -> !selectedTracks().contains("type=3")));
        flutter.call("setSubtitleLanguage", "en");
        assertTrue(MainLooper.idleUntil(() -> selectedTracks().contains("language=en")));
        // All track-call answers appear in call order, with load answers filtered out.
        assertEquals(List.of("setSubtitleLanguage -> true", "setAdaptive -> null", "setSubtitleLanguage -> false", "setAudioTrack -> null",
                "setVideoTrack -> null", "setSubtitleLanguage -> true", "setSubtitleLanguage -> true"),
                flutter.log.stream().filter(line -> line.contains(" -> ") && !line.startsWith("load")).toList());
    }

    @Test
    public void hiddenControlsPlayThroughSessionAndAudioFocus() throws Exception {
        loaded(false);
        // With hidden controls the view installs a media session on the activity that offers only
        // play and pause.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        assertEquals(VdoPlayerUiPlatformView.MEDIA_ACTIONS_PLAY_PAUSE, controller.getPlaybackState().getActions());
        flutter.call("setPlayWhenReady", true);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // Losing audio focus pauses both the player and the session state.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        flutter.call("getPlayWhenReady", null);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // Regaining focus resumes playback, which runs to the end and sends onMediaEnded.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(flutter.await("onMediaEnded"));
        assertTrue(flutter.log.containsAll(List.of("getPlayWhenReady -> false", "event: {name=onMediaEnded}")));
        assertTrue(count("onBufferUpdate") > 0);
        assertTrue(last("name=onPlayerStateChanged").contains("playbackState=ended"));
        // Once playback ends, focus is abandoned with the same listener that requested it.
        assertEquals(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void loadErrorReachesBothChannels() throws Exception {
        view = flutter.createView(Map.of());
        // An unknown video id, so loading fails.
        load("nope", false);
        assertTrue(flutter.await("name=onError"));
        // The failure reaches Dart both as an onLoadError callback and as an onError event.
        assertTrue(last("onLoadError").contains("errorCode=5127"));
        assertTrue(last("name=onError").contains("httpStatusCode=404"));
        // With the host gone the next load fails with 5129, and onLoaded never fires for either
        // load.
        host.stop();
        load("sunrise", false);
        assertTrue(flutter.await("errorCode=5129"));
        assertFalse(flutter.log.stream().anyMatch(line -> line.startsWith("onLoaded")));
    }

    @Test
    public void shownControlsReachDart() throws Exception {
        view = flutter.createView(Map.of("showControls", true));
        // The control strip is found by its id; child 0 is play/pause and child 1 is fullscreen.
        ViewGroup controls = activity.findViewById(R.id.vdo_player_control_view);
        assertEquals(View.VISIBLE, controls.getVisibility());
        controls.getChildAt(0).performClick();
        // Play before any media is loaded only sets playWhenReady; the state stays idle.
        assertTrue(flutter.await("event: {name=onPlayerStateChanged, playbackState=idle, playWhenReady=true}"));
        controls.getChildAt(1).performClick();
        // Entering fullscreen logs two "onFullscreenAction: false" lines, and the activity ends up
        // locked to sensor landscape.
        assertEquals(2, count("onFullscreenAction: false"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // A back press from Dart leaves fullscreen, reports exiting and unlocks the orientation.
        flutter.call("onBackPressed", null);
        assertTrue(flutter.log.containsAll(List.of("onFullscreenAction: true", "onBackPressed -> null")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Picture-in-picture changes on the activity are forwarded to Dart while the view lives.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(flutter.log.contains("onPictureInPictureModeChanged: true"));
    }

    @Test
    public void disposeTearsDownOnce() throws Exception {
        loaded(false);
        flutter.call("setPlayWhenReady", true);
        assertTrue(flutter.await("onProgress"));
        view.dispose();
        // A second dispose must have no further effect.
        view.dispose();
        // Fragment removal runs on the main looper, so the test waits until the fragment's tag is
        // gone.
        assertTrue(MainLooper.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(VdoPlayerUIFragment.class.getName()) == null));
        // Releasing the player reports the idle state.
        assertTrue(last("name=onPlayerStateChanged").contains("playbackState=idle"));
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE));
        // Audio focus is abandoned with the listener that requested it.
        assertEquals(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        activity.onPictureInPictureModeChanged(true, new Configuration());
        // After dispose, picture-in-picture changes no longer reach Dart.
        assertFalse(flutter.log.contains("onPictureInPictureModeChanged: true"));
        // A view built with null creation params can still be disposed.
        new VdoPlayerUiPlatformView(activity, 2, new BinaryMessenger(), null, activity).dispose();
    }

    @Test
    public void hostThatIsNotFragmentActivityGetsPlatformException() throws Exception {
        FlutterHost plain = new FlutterHost(Robolectric.buildActivity(Activity.class).setup().get());
        // Null creation params, and the view is disposed at once.
        plain.createView(null).dispose();
        // The very first log line is a platform exception with error code -101, because the host
        // is not a FragmentActivity.
        assertTrue(plain.log.get(0).startsWith("onPlatformException: {errorDescription={errorCode=-101"));
    }
}
