// Stand-in for the Flutter engine's MessageCodec: the in-process messenger encodes nothing.
package io.flutter.plugin.common;

/**
 * Declares no encodeMessage or decodeMessage, unlike the real interface.
 */
public interface MessageCodec<T> {
}
