/*
 * Stand-in for WebRTC's MediaStreamTrack (the library's native engine can't load on the host JVM):
 * the base of VideoTrack.
 */
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    MediaStreamTrack() {}
}
