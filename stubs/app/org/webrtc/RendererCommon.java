/*
 * Stand-in for WebRTC's RendererCommon (the library's native engine can't load on the host JVM):
 * the renderer's scaling types and its events.
 */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    public interface RendererEvents {}

    private RendererCommon() {}
}
