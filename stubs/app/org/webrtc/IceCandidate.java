/*
 * Stand-in for WebRTC's IceCandidate (the library's native engine can't load on the host JVM): a
 * candidate line and the kind of network it was gathered on.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdp;
    public final PeerConnection.AdapterType adapterType;

    IceCandidate(String sdp, PeerConnection.AdapterType adapterType) {
        this.sdp = sdp;
        this.adapterType = adapterType;
    }
}
