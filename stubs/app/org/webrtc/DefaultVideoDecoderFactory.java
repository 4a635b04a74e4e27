/*
 * Stand-in for WebRTC's DefaultVideoDecoderFactory (the library's native engine can't load on the
 * host JVM): the stand-in connection "decodes" without it.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
