/*
 * Stand-in for WebRTC's VideoFrame (the library's native engine can't load on the host JVM): a
 * frame with no picture, only the time it was made.
 */
package org.webrtc;

public class VideoFrame {
    private final long timestampNs;

    public VideoFrame(long timestampNs) { this.timestampNs = timestampNs; }

    public long getTimestampNs() { return timestampNs; }
}
