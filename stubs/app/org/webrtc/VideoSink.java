/*
 * Stand-in for WebRTC's VideoSink (the library's native engine can't load on the host JVM): takes
 * video frames.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
