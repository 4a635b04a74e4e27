/*
 * Drives a receive-only video peer connection. createOffer creates and sets a local offer, then
 * waits for ice gathering to finish or for a timeout, and hands out the offer text exactly once.
 * setAnswer applies the remote answer, and each incoming video track is then attached to the sink.
 * Connection state changes are forwarded to events, and stats turns the inbound video counters
 * into a VideoStats. close sets a shared closed flag, cancels pending main thread callbacks and
 * disposes the connection; offer delivery, stats and failure logging all check that flag first.
 */
package ai.lanvania.app.video

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class WebRtcPeer(private val events: PeerEvents, private val sink: VideoSink) :
    Peer, PeerConnection.Observer {

    /**
     * set once a stats read sees decoded frames, and written from inside the stats callback.
     */
    @Volatile
    private var firstDecodeLogged = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * makes close dispose the connection at most once and stops later offer deliveries, stats
     * reads and failure logging.
     */
    private val closed = AtomicBoolean(false)
    /**
     * offer delivery from the latest createOffer; onIceGatheringChange runs it when gathering
     * completes, and finish ignores any call after the first.
     */
    private var gathered: (() -> Unit)? = null

    private val pc: PeerConnection = run {
        val config = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder(STUN).createIceServer())
        ).apply {
            // unified plan with max bundle and required rtcp mux, so the single video transceiver
            // uses one transport.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        // construction throws when the factory returns no connection.
        Rtc.factory.createPeerConnection(config, this) ?: error("no peer connection")
    }

    init {
        // a single receive-only video transceiver, so the offer asks for video and sends nothing.
        pc.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
        )
    }

    override fun createOffer(done: (String?) -> Unit) {
        // exactly one callback reaches the caller; the gathering timeout can
        // race gathering completion
        val finished = AtomicBoolean(false)
        val finish = { offer: String? ->
            if (finished.compareAndSet(false, true)) done(offer)
        }

        // create, then set the local description; a failure at either step reports null.
        pc.createOffer(object : SdpObserver by Sdp() {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(object : SdpObserver by Sdp() {
                    override fun onSetSuccess() {
                        // reads the local description when it is delivered, so the sdp carries the
                        // candidates gathered so far; a closed peer yields null.
                        val take = { finish(if (closed.get()) null else pc.localDescription?.description) }
                        gathered = take

                        // gathering may already be complete before this callback, in which case no
                        // completion event will come, so the offer goes out now.
                        if (pc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
                            take()
                        }
                        // fallback: after GATHER_MS the offer is delivered with whatever
                        // candidates exist; if it was already delivered, finish drops this call.
                        main.postDelayed({ take() }, GATHER_MS)
                    }

                    override fun onSetFailure(error: String?) = finish(null)
                }, desc)
            }

            override fun onCreateFailure(error: String?) = finish(null)
        }, MediaConstraints())
    }

    override fun setAnswer(sdp: String, done: (Boolean) -> Unit) {
        SafeLog.d("answer candidates " + Diag.answerCandidates(sdp))
        SafeLog.d("answer " + Diag.answerVideo(sdp))
        // done(true) only once the answer is applied as the remote description; any failure gives
        // done(false).
        pc.setRemoteDescription(
            object : SdpObserver by Sdp() {
                override fun onSetSuccess() = done(true)
                override fun onSetFailure(error: String?) {
                    SafeLog.d("answer not applied")
                    done(false)
                }
            },
            SessionDescription(SessionDescription.Type.ANSWER, sdp)
        )
    }

    fun stats(done: (VideoStats) -> Unit) {
        if (closed.get()) return
        pc.getStats { report ->
            val inbound = report.statsMap.values.firstOrNull {
                it.type == "inbound-rtp" && it.members["kind"] == "video"
            }
            val video = inbound?.members ?: emptyMap()
            // logs on every read while no frames are decoded, and once on the first read that has
            // frames; after that only reads with zero frames log.
            if (((video["framesDecoded"] as? Number)?.toLong() ?: 0L) == 0L || !firstDecodeLogged) {
                val codec = (video["codecId"] as? String)?.let { report.statsMap[it]?.members }
                SafeLog.d(if (inbound == null) "inbound none" else Diag.inbound(video, codec))
                if (((video["framesDecoded"] as? Number)?.toLong() ?: 0L) > 0L) firstDecodeLogged = true
            }

            fun num(key: String) = (video[key] as? Number)?.toDouble()
            val frames = num("framesDecoded")?.toLong() ?: 0L

            // decode time per frame in milliseconds, for example 0.5 s over 250 frames gives 2 ms;
            // with zero frames it is null.
            done(
                VideoStats(
                    frames,
                    Delay.playoutFromEstimated(num("estimatedPlayoutTimestamp")),
                    run {
                        val emitted = num("jitterBufferEmittedCount")
                        val delay = num("jitterBufferDelay")
                        // average jitter buffer delay per emitted frame in milliseconds, for
                        // example 3.0 s over 100 frames gives 30 ms.
                        if (delay != null && emitted != null && emitted > 0) delay / emitted * 1000 else null
                    },
                    num("totalDecodeTime")
                        ?.takeIf { frames > 0 }?.let { it / frames * 1000 },
                    video["decoderImplementation"] as? String
                )
            )
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            // drops pending gathering timeouts and completion posts before dispose.
            main.removeCallbacksAndMessages(null)
            pc.dispose()
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        SafeLog.d("peer " + newState.name)
        // on failure, transport and candidate pair stats are logged first, then events is
        // notified.
        if (newState == PeerConnection.PeerConnectionState.FAILED) logFailure()
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> events.onConnected()
            PeerConnection.PeerConnectionState.DISCONNECTED -> events.onDisconnected()
            PeerConnection.PeerConnectionState.FAILED -> events.onFailed()
            else -> Unit
        }
    }

    /**
     * attaches each received video track to the sink; tracks that are not video are ignored.
     */
    override fun onTrack(transceiver: RtpTransceiver) {
        (transceiver.receiver.track() as? VideoTrack)?.addSink(sink)
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        SafeLog.d("ice gathering " + state.name)
        // runs the pending offer delivery on the main thread; nothing happens if no offer has been
        // set.
        if (state == PeerConnection.IceGatheringState.COMPLETE) main.post { gathered?.invoke() }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        SafeLog.d("ice connection " + state.name)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        SafeLog.d("candidate local " + Diag.candidateKind(candidate.sdp) +
            " net=" + (candidate.adapterType?.name ?: "?"))
    }

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {
        SafeLog.d("selected local " + Diag.candidateKind(event.local.sdp) +
            " net=" + (event.local.adapterType?.name ?: "?") +
            " remote " + Diag.candidateKind(event.remote.sdp))
    }

    /**
     * the remaining observer callbacks are not used.
     */
    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
    override fun onAddStream(stream: MediaStream) = Unit
    override fun onRemoveStream(stream: MediaStream) = Unit
    override fun onDataChannel(channel: DataChannel) = Unit
    override fun onRenegotiationNeeded() = Unit

    // logs transport dtls states and the first candidate pairs after a failed connection
    private fun logFailure() {
        if (closed.get()) return
        pc.getStats { report ->
            val all = report.statsMap.values
            val transports = all.filter { it.type == "transport" }
            val dtls = transports.map { Diag.word(it.members["dtlsState"], Diag.DTLS_STATES) }
            SafeLog.d("on failure transports=" + transports.size + " dtls=" + dtls.joinToString("/"))
            // logs only the first MAX_PAIRS pairs; each local and remote candidate is looked up by
            // id and summarized as type/protocol/network, or "?" when it is missing.
            all.filter { it.type == "candidate-pair" }.take(MAX_PAIRS).forEach { pair ->
                val p = pair.members
                fun kind(id: Any?) = all.firstOrNull { it.id == id }?.members
                    ?.let { "${Diag.word(it["candidateType"], Diag.CANDIDATE_TYPES)}/" +
                        "${Diag.word(it["protocol"], Diag.PROTOCOLS)}/" +
                        Diag.word(it["networkType"], Diag.NETWORK_TYPES) } ?: "?"
                SafeLog.d(
                    "on failure pair " + Diag.word(p["state"], Diag.PAIR_STATES) +
                        " local=" + kind(p["localCandidateId"]) +
                        " remote=" + kind(p["remoteCandidateId"]) +
                        " sent=" + ((p["requestsSent"] as? Number)?.toLong() ?: 0L) +
                        " answered=" + ((p["responsesReceived"] as? Number)?.toLong() ?: 0L)
                )
            }
        }
    }

    /**
     * no-op observer used as a delegate, so each anonymous observer overrides only the callbacks
     * it needs.
     */
    private open class Sdp : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetSuccess() = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    companion object {
        /**
         * the only ice server; no relay server is configured.
         */
        const val STUN = "stun:stun.l.google.com:19302"

        // upper bound on waiting for ice gathering before the offer is handed out
        const val GATHER_MS = 2000L
        /**
         * cap on candidate pairs logged after a failure.
         */
        const val MAX_PAIRS = 12
    }
}
