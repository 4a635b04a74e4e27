/*
 * Stand-in for WebRTC's DataChannel (the library's native engine can't load on the host JVM): only
 * a type in the observer's callbacks; the stand-in never makes one.
 */
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
