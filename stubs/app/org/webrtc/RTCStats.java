/*
 * Stand-in for WebRTC's RTCStats (the library's native engine can't load on the host JVM): one
 * stats entry, its type, id and members.
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(String type, String id, Map<String, Object> members) {
        this.type = type;
        this.id = id;
        this.members = members;
    }

    public String getType() { return type; }

    public String getId() { return id; }

    public Map<String, Object> getMembers() { return members; }
}
