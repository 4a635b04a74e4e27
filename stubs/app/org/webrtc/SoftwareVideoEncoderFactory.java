/*
 * Stand-in for WebRTC's SoftwareVideoEncoderFactory (the library's native engine can't load on the
 * host JVM): the receive-only stand-in connection encodes nothing.
 */
package org.webrtc;

public class SoftwareVideoEncoderFactory {}
