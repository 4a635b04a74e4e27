/*
 * Stand-in for WebRTC's RtpTransceiver (the library's native engine can't load on the host JVM):
 * the stand-in connection's one video transceiver and its receiver.
 */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        public RtpTransceiverInit(RtpTransceiverDirection direction) {}
    }

    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

    public RtpReceiver getReceiver() { return receiver; }
}
