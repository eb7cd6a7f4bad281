/*
 * Plays one video through the Flutter plugin in a Robolectric FragmentActivity, with a local
 * MediaHost serving it. It then prints everything the plugin sent back to Dart. A second host
 * shows what the plugin does on a plain Activity with no creation parameters. The host's url must
 * be in aegis.mediaHost before load, because Utils.getMediaHostUrl reads that property on every
 * call.
 */
package com.example.app;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.ralronia.aegis.core.util.Utils;
import com.ralronia.stubs.MediaHost;

import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A Flutter app showing the plugin's player, run under Robolectric: see the README for its command
 * and its -D properties.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void playVideo() throws Exception {
        MediaHost host = new MediaHost(new File(System.getProperty("library", "stubs/mediahost/library")));
        System.setProperty("aegis.mediaHost", host.url());
        FlutterHost flutter = new FlutterHost(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        Map<String, Object> creationParams = new HashMap<>();
        creationParams.put("showControls", Boolean.parseBoolean(System.getProperty("showControls", "false")));
        creationParams.put("aspectRatio", Double.parseDouble(System.getProperty("aspectRatio", "1.7778")));
        PlatformView view = flutter.createView(creationParams);

        Map<String, Object> embedInfo = new HashMap<>();
        embedInfo.put("otp", System.getProperty("otp", "otp-sunrise-1"));
        embedInfo.put("playbackInfo", Utils.getPlaybackInfoFromVideoId(System.getProperty("videoId", "sunrise")));
        Map<String, Object> load = new HashMap<>();
        load.put("restore", false);
        load.put("embedInfo", embedInfo);
        flutter.call("load", load);
        // The later calls run only once some answer to load, success or error, is logged. They are
        // sent without waiting for each other, and the run then waits for onMediaEnded.
        if (flutter.await("load -> ")) {
            flutter.call("getDuration", null);
            flutter.call("setPlaybackSpeed", 1.5);
            flutter.call("seek", 500);
            flutter.call("getPlaybackAndBufferedPositions", null);
            flutter.call("getPlaybackProperty", "title");
            flutter.call("setSubtitleLanguage", "fr");
            flutter.call("setAudioTrack", 0);
            flutter.call("setAdaptive", null);
            flutter.call("setPlayWhenReady", true);
            flutter.await("onMediaEnded");
        }
        // Back press, dispose and host.stop run whether or not load answered, so the view and
        // server are always torn down before the log is printed.
        flutter.call("onBackPressed", null);
        view.dispose();
        flutter.log.forEach(System.out::println);
        host.stop();

        System.out.println("-- a host activity that is not a FragmentActivity:");
        FlutterHost plainHost = new FlutterHost(Robolectric.buildActivity(Activity.class).setup().get());
        // Null creation parameters; createView still waits until the plugin has logged something
        // for this host.
        plainHost.createView(null);
        plainHost.log.forEach(System.out::println);
    }
}
