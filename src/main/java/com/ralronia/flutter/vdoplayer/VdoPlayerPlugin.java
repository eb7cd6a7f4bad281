/*
 * Registers one shared platform-view factory under VIEW_TYPE when the engine attaches. It keeps
 * the factory's activity field in step with the activity lifecycle callbacks. The factory gets the
 * engine's binary messenger before registration. Each view Dart then creates receives that
 * messenger, the decoded creation params and whatever activity is attached at that moment. Between
 * a detach and the next attach that activity is null.
 */
package com.ralronia.flutter.vdoplayer;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * The Flutter plugin: registers the view type of the player's platform view, which needs the
 * host activity.
 */
public class VdoPlayerPlugin implements FlutterPlugin, ActivityAware {
    public static final String VIEW_TYPE = "com.ralronia.flutter.vdoplayer/player";
    /**
     * Created once per plugin instance, so the lifecycle callbacks update the same object the
     * registry holds.
     */
    private final ViewFactory viewFactory = new ViewFactory();

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Set before registering, so no view can be created without a messenger.
        viewFactory.messenger = binding.getBinaryMessenger();
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, viewFactory);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        viewFactory.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        viewFactory.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // After a configuration change the new activity is taken the same way as on a first
        // attach.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        viewFactory.activity = null;
    }

    /**
     * Creates a {@link VdoPlayerUiPlatformView} with the creation params from Dart.
     */
    private static class ViewFactory extends PlatformViewFactory {
        private BinaryMessenger messenger;
        private Activity activity;

        ViewFactory() {
            // The standard codec decodes Dart's creation params, so a map sent from Dart arrives
            // as a Map.
            super(StandardMessageCodec.INSTANCE);
        }

        @Override
        @SuppressWarnings("unchecked")
        public PlatformView create(Context context, int viewId, Object args) {
            // Unchecked cast: args that are not a map throw ClassCastException, while null passes
            // through as null.
            return new VdoPlayerUiPlatformView(context, viewId, messenger, (Map<String, Object>) args, activity);
        }
    }
}
