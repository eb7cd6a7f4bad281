// Stand-in for the Flutter engine's MethodChannel, over the in-process BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.platformHandlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Hands the call to the Dart side's handler; with none, the callback hears notImplemented. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = messenger.dartHandlers.get(name);
        // The Dart handler runs at once on the calling thread, whereas the real invokeMethod gets
        // its reply asynchronously through the engine.
        if (handler != null) handler.onMethodCall(new MethodCall(method, arguments), callback);
        else if (callback != null) callback.notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
