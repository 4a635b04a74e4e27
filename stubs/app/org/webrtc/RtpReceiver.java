/*
 * Stand-in for WebRTC's RtpReceiver (the library's native engine can't load on the host JVM): holds
 * the received track.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
