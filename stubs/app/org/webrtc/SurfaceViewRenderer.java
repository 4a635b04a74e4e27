/*
 * Stand-in for WebRTC's SurfaceViewRenderer (the library's native engine can't load on the host
 * JVM): a SurfaceView that draws nothing. Between init and release it takes frames: it counts them,
 * keeps the last one and reports the first to its events; other frames are dropped.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;
import java.util.concurrent.atomic.AtomicLong;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final AtomicLong frames = new AtomicLong();
    private volatile boolean rendering;
    private volatile RendererCommon.RendererEvents events;
    private volatile VideoFrame lastFrame;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        rendering = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    @Override public void onFrame(VideoFrame frame) {
        if (!rendering) return;
        lastFrame = frame;
        RendererCommon.RendererEvents e = events;
        if (frames.incrementAndGet() == 1 && e != null) e.onFirstFrameRendered();
    }

    public void release() { rendering = false; }

    public long getFramesRendered() { return frames.get(); }

    public VideoFrame getLastFrame() { return lastFrame; }
}
