/*
 * Stand-in for WebRTC's RTCStatsReport (the library's native engine can't load on the host JVM):
 * the stats entries by id.
 */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) { this.stats = stats; }

    public Map<String, RTCStats> getStatsMap() { return stats; }
}
