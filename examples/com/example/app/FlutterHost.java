/*
 * Acts as the Flutter side of the plugin in a JVM test. The constructor attaches a VdoPlayerPlugin
 * to a local BinaryMessenger and captures the view factory the plugin registers. createView builds
 * view 1 and subscribes to its event channel, and call sends method calls as Dart would. Every
 * answer, platform-to-Dart call and event becomes one line in the shared log, in arrival order.
 * createView and await pump the main looper until the log shows what they wait for. The
 * constructor must run before createView, because only the constructor captures the factory.
 */
package com.example.app;

import android.app.Activity;

import com.ralronia.aegis.MainLooper;
import com.ralronia.flutter.vdoplayer.VdoPlayerPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays the Flutter engine and the Dart app for the plugin: attaches it through the stand-in's
 * bindings, creates its platform view 1 in the activity, calls the view's methods as Dart does, and
 * keeps every answer, message and event that reaches Dart in {@link #log}, in order.
 */
public class FlutterHost {
    /**
     * Method channel of the view with id 1; the event channel name in createView ends in the same
     * _1, matching the id createView passes to the factory.
     */
    private static final String CHANNEL = "com.ralronia.flutter.vdoplayer_1";
    public final List<String> log = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final Activity activity;
    private PlatformViewFactory factory;

    public FlutterHost(Activity activity) {
        this.activity = activity;
        VdoPlayerPlugin plugin = new VdoPlayerPlugin();
        // The registrar lambda stores the factory only when the view type matches, because the &&
        // short-circuits before the assignment, and it answers true only for that type.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger,
                (viewType, viewFactory) -> VdoPlayerPlugin.VIEW_TYPE.equals(viewType) && (factory = viewFactory) != null));
        plugin.onAttachedToActivity(() -> activity);
        // Calls the plugin makes towards Dart land here and are logged as "method: arguments".
        messenger.setDartHandler(CHANNEL, (call, result) -> log.add(call.method + ": " + call.arguments));
    }

    public PlatformView createView(Map<String, Object> creationParams) throws InterruptedException {
        // Throws NullPointerException if the plugin never registered VIEW_TYPE, since factory is
        // then still null.
        PlatformView view = factory.create(activity, 1, creationParams);
        messenger.listen("com.ralronia.flutter.vdoplayer.events_1", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                log.add("event: " + event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                log.add("event error: " + errorCode + " " + errorMessage);
            }

            @Override
            public void endOfStream() {
            }
        });
        activity.setContentView(view.getView());
        // Pumps the main looper until anything at all has reached the log, so createView returns
        // only after the plugin has answered or sent something.
        MainLooper.idleUntil(() -> !log.isEmpty());
        return view;
    }

    /**
     * Calls a method of the view as Dart does; its answer goes to the log as "METHOD -> ANSWER".
     */
    public void call(String method, Object arguments) {
        messenger.invokeOnPlatform(CHANNEL, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                log.add(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                log.add(method + " -> error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                log.add(method + " -> notImplemented");
            }
        });
    }

    /**
     * Runs the main looper until an entry of the log contains the text.
     */
    public boolean await(String text) throws InterruptedException {
        // Scans the whole log on each check, so an entry logged before this call also satisfies
        // it; PluginExample goes on with its calls only when the result is true.
        return MainLooper.idleUntil(() -> log.stream().anyMatch(line -> line.contains(text)));
    }
}
