// Stand-in for the Flutter engine's PlatformView: an Android view embedded in a Flutter app.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
