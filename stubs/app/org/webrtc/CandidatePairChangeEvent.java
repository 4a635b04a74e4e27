/*
 * Stand-in for WebRTC's CandidatePairChangeEvent (the library's native engine can't load on the
 * host JVM): the local and remote candidates of a newly selected pair.
 */
package org.webrtc;

public final class CandidatePairChangeEvent {
    public final IceCandidate local;
    public final IceCandidate remote;

    CandidatePairChangeEvent(IceCandidate local, IceCandidate remote) {
        this.local = local;
        this.remote = remote;
    }
}
