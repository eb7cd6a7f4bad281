// Stand-in for the Flutter engine's ActivityPluginBinding: the host that plays the engine implements it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * The real binding also adds permission and activity-result listeners.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
