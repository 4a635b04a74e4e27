/*
 * Stand-in for WebRTC's EglBase (the library's native engine can't load on the host JVM): one
 * shared context handle, with no GL behind it.
 */
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    private EglBase() {}

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
}
