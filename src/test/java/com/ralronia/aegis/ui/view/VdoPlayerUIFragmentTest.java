package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.MainLooper;
import com.ralronia.aegis.core.util.Utils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.stubs.MediaHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VdoPlayerUIFragmentTest {
    private MediaHost host;
    private VdoPlayer player;
    private final List<String> events = new ArrayList<>();
    private ErrorDescription loadError;

    @Before
    public void startHost() throws Exception {
        host = new MediaHost(new File("stubs/mediahost/library"));
        System.setProperty("aegis.mediaHost", host.url());
    }

    @After
    public void stopHost() {
        host.stop();
        System.clearProperty("aegis.mediaHost");
    }

    private void load(String videoId) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(7);
        activity.setContentView(container);
        VdoPlayerUIFragment fragment = new VdoPlayerUIFragment();
        fragment.setArguments(new Bundle());
        activity.getSupportFragmentManager().beginTransaction().add(7, fragment).commitNow();
        fragment.initialize(new PlayerHost.InitializationListener() {
            @Override
            public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer vdoPlayer, boolean restored) {
                player = vdoPlayer;
            }

            @Override
            public void onInitializationFailure(PlayerHost playerHost, ErrorDescription errorDescription) {
            }
        });
        player.addPlaybackEventListener(new VdoPlayer.PlaybackEventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                events.add("state " + playbackState);
            }

            @Override
            public void onLoaded(VdoInitParams vdoInitParams) {
                events.add("loaded");
            }

            @Override
            public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
                loadError = errorDescription;
            }

            @Override
            public void onMediaEnded(VdoInitParams vdoInitParams) {
                events.add("ended");
            }
        });
        player.load(new VdoInitParams("otp-sunrise-1", Utils.getPlaybackInfoFromVideoId(videoId)));
    }

    private Track caption(String language) {
        return Arrays.stream(player.getAvailableTracks()).filter(t -> t.type == 3 && language.equals(t.language)).findFirst().get();
    }

    private boolean selected(String language) {
        return Arrays.stream(player.getSelectedTracks()).anyMatch(t -> t.type == 3 && language.equals(t.language));
    }

    @Test
    public void videoLoadsAndPlaysToItsEnd() throws Exception {
        load("sunrise");
        assertTrue(MainLooper.idleUntil(() -> events.contains("loaded")));
        assertEquals("sunrise", player.getCurrentMedia().mediaId);
        assertEquals(3000, player.getDuration());
        assertEquals(3, player.getAvailableTracks().length);
        player.setPlayWhenReady(true);
        assertTrue(MainLooper.idleUntil(() -> events.contains("ended")));
        assertTrue(events.containsAll(List.of("state 2", "state 3", "state 4")));
    }

    @Test
    public void captionsSwitchByLanguage() throws Exception {
        load("sunrise");
        assertTrue(MainLooper.idleUntil(() -> events.contains("loaded")));
        player.setSelectedTracks(new Track[]{caption("fr")});
        assertTrue(MainLooper.idleUntil(() -> selected("fr")));
        player.setSelectedTracks(new Track[]{caption("en")});
        assertTrue(MainLooper.idleUntil(() -> selected("en") && !selected("fr")));
        player.setSelectedTracks(new Track[]{Track.SET_ADAPTIVE});
        long end = System.currentTimeMillis() + 500;
        MainLooper.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(selected("en"));
        player.setSelectedTracks(new Track[]{Track.DISABLE_CAPTIONS});
        assertTrue(MainLooper.idleUntil(() -> !selected("en")));
        player.setSelectedTracks(new Track[]{caption("fr")});
        assertTrue(MainLooper.idleUntil(() -> selected("fr")));
    }

    @Test
    public void loadErrorsReachTheListener() throws Exception {
        load("nope");
        assertTrue(MainLooper.idleUntil(() -> loadError != null));
        assertEquals(5127, loadError.errorCode);
        assertEquals(404, loadError.httpStatusCode);
        host.stop();
        loadError = null;
        player.load(new VdoInitParams(null, Utils.getPlaybackInfoFromVideoId("sunrise")));
        assertTrue(MainLooper.idleUntil(() -> loadError != null));
        assertEquals(5129, loadError.errorCode);
        assertFalse(events.contains("loaded"));
    }
}
