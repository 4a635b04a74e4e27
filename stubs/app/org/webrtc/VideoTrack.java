/*
 * Stand-in for WebRTC's VideoTrack (the library's native engine can't load on the host JVM): hands
 * each frame the stand-in connection delivers to every sink added.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack() {}

    public void addSink(VideoSink sink) { sinks.add(sink); }

    void deliver(VideoFrame frame) {
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
