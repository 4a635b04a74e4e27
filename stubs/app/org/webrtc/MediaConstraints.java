/*
 * Stand-in for WebRTC's MediaConstraints (the library's native engine can't load on the host JVM):
 * no constraints are read.
 */
package org.webrtc;

public class MediaConstraints {}
