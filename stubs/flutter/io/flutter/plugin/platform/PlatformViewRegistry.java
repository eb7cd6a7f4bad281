// Stand-in for the Flutter engine's PlatformViewRegistry: the host that plays the engine implements it.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
