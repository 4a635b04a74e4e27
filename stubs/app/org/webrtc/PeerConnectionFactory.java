/*
 * Stand-in for WebRTC's PeerConnectionFactory (the library's native engine can't load on the host
 * JVM): setup calls that only take their arguments, and createPeerConnection, which builds a stand-
 * in PeerConnection.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class Options {
        public boolean disableNetworkMonitor;
    }

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    // There is no native library to load.
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private Builder() {}

        public Builder setOptions(Options options) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

        public Builder setVideoEncoderFactory(SoftwareVideoEncoderFactory factory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private PeerConnectionFactory() {}

    // The configuration is not read: no ICE server is ever contacted.
    public PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
