/*
 * Stand-in for WebRTC's RTCStatsCollectorCallback (the library's native engine can't load on the
 * host JVM): receives a stats report.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
