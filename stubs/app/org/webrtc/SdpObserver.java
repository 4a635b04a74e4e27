/*
 * Stand-in for WebRTC's SdpObserver (the library's native engine can't load on the host JVM): the
 * results of creating and setting a session description.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
