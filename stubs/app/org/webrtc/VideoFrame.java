/*
 * Stand-in for WebRTC's VideoFrame (the library's native engine can't load on the host JVM): a
 * frame with no picture.
 */
package org.webrtc;

public class VideoFrame {
    VideoFrame() {}
}
