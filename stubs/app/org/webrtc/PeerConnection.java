/*
 * Stand-in for WebRTC's PeerConnection (the library's native engine can't load on the host JVM): a
 * receive-only video connection acted out on its own daemon thread, where every observer and SDP
 * callback runs. createOffer gives a recvonly video offer; setLocalDescription then gathers one
 * loopback host candidate and completes. An answer with an m=video section is taken: the video
 * track goes out through onTrack, the connection reports CONNECTING then CONNECTED, and the track
 * gets a frame every FRAME_MS. getStats reports those frames as decoded. dispose stops it all.
 */
package org.webrtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }
    public enum AdapterType { UNKNOWN, ETHERNET, WIFI, CELLULAR, VPN, LOOPBACK }

    public static class IceServer {
        private IceServer() {}

        public static Builder builder(String url) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
        default void onConnectionChange(PeerConnectionState newState) {}
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onTrack(RtpTransceiver transceiver) {}
    }

    static final long FRAME_MS = 100;
    private static final String CANDIDATE =
        "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0";

    private final Observer observer;
    private final VideoTrack track = new VideoTrack();
    private final RtpTransceiver transceiver = new RtpTransceiver(new RtpReceiver(track));
    private final AtomicLong frames = new AtomicLong();
    private volatile Thread owner;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in");
        t.setDaemon(true);
        return owner = t;
    });
    private volatile boolean disposed;
    private volatile SessionDescription local;
    private volatile SessionDescription remote;
    private volatile IceGatheringState gathering = IceGatheringState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    // The one transceiver this connection has: receive-only video, whatever is asked.
    public RtpTransceiver addTransceiver(
            MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        return transceiver;
    }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        post(() -> sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, String.join(
            "\r\n",
            "v=0",
            "o=- " + (System.nanoTime() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE 0",
            "a=msid-semantic: WMS",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102",
            "c=IN IP4 0.0.0.0",
            "a=rtcp:9 IN IP4 0.0.0.0",
            "a=ice-ufrag:sTnd",
            "a=ice-pwd:standinstandinstandin0",
            "a=ice-options:trickle",
            "a=fingerprint:sha-256 5F:1A:0C:93:7E:22:B4:6D:81:3F:C0:57:E9:14:2A:BB"
                + ":70:0D:61:C8:9E:35:F2:4B:08:A6:D3:17:5C:E0:99:4E",
            "a=setup:actpass",
            "a=mid:0",
            "a=recvonly",
            "a=rtcp-mux",
            "a=rtcp-rsize",
            "a=rtpmap:96 VP8/90000",
            "a=rtcp-fb:96 nack",
            "a=rtcp-fb:96 nack pli",
            "a=rtpmap:97 rtx/90000",
            "a=fmtp:97 apt=96",
            "a=rtpmap:102 H264/90000",
            "a=rtcp-fb:102 nack pli",
            "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
            ""))));
    }

    // Takes the offer, then gathers: the loopback candidate is added to the local description.
    public void setLocalDescription(SdpObserver sdp, SessionDescription desc) {
        post(() -> {
            local = desc;
            sdp.onSetSuccess();
            gathering = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(gathering);
            observer.onIceCandidate(new IceCandidate(CANDIDATE, AdapterType.LOOPBACK));
            local = new SessionDescription(desc.type, desc.description + "a=" + CANDIDATE + "\r\n");
            gathering = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(gathering);
        });
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription desc) {
        post(() -> {
            if (desc.type != SessionDescription.Type.ANSWER || local == null || remote != null) {
                sdp.onSetFailure("Called in wrong state");
                return;
            }
            boolean video = false;
            for (String line : desc.description.split("\r?\n")) video |= line.trim().startsWith("m=video");
            if (!video) {
                sdp.onSetFailure("The answer has no video section");
                return;
            }
            remote = desc;
            observer.onTrack(transceiver);
            sdp.onSetSuccess();
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
            thread.scheduleAtFixedRate(guarded(() -> {
                track.deliver(new VideoFrame());
                frames.incrementAndGet();
            }), FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        });
    }

    public SessionDescription getLocalDescription() { return local; }

    public IceGatheringState iceGatheringState() { return gathering; }

    // One inbound video entry whose decoded count is the frames delivered so far.
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            long n = frames.get();
            Map<String, Object> m = new HashMap<>();
            m.put("kind", "video");
            m.put("framesReceived", n);
            m.put("framesDecoded", n);
            m.put("totalDecodeTime", n * 0.002);
            m.put("jitterBufferDelay", n * 0.03);
            m.put("jitterBufferEmittedCount", n);
            m.put("decoderImplementation", "stand-in");
            RTCStats inbound = new RTCStats("inbound-rtp", "IT01V1", m);
            callback.onStatsDelivered(new RTCStatsReport(Collections.singletonMap(inbound.getId(), inbound)));
        });
    }

    // Ends the thread (waiting for a callback under way, unless called from it): nothing more is
    // called back and no more frames go out.
    public void dispose() {
        disposed = true;
        thread.shutdownNow();
        if (Thread.currentThread() == owner) return;
        try {
            thread.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void post(Runnable task) {
        try {
            thread.execute(guarded(task));
        } catch (RejectedExecutionException disposedMeanwhile) {
            // dispose came first: nothing is called back.
        }
    }

    // Skips the task once disposed; a failure in a callback is printed, as the executor would
    // otherwise keep it silent.
    private Runnable guarded(Runnable task) {
        return () -> {
            if (disposed) return;
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
                throw e;
            }
        };
    }
}
