// Stand-in for the Flutter engine's StandardMessageCodec: the in-process messenger encodes nothing.
package io.flutter.plugin.common;

/**
 * Has no encodeMessage or decodeMessage, unlike the real codec.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
