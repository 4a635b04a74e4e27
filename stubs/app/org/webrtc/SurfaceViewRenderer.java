/*
 * Stand-in for WebRTC's SurfaceViewRenderer (the library's native engine can't load on the host
 * JVM): a SurfaceView that draws nothing; the frames it is given are dropped.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    @Override public void onFrame(VideoFrame frame) {}

    public void release() {}
}
