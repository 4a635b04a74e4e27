/*
 * Runs one video play from offer to teardown. Blocking WHEP calls run on io, and every state
 * change is posted back to main. play builds a peer whose events are bound to a generation number,
 * gets an offer, posts it and applies the answer. Every hop re-checks that generation, so
 * completions from a replaced play do nothing. tick turns decoded-frame counts into Playing or
 * NoVideo and reports the delay figure, while every exit goes through endCurrent.
 */
package ai.lanvania.app.video

import java.util.concurrent.Executor

/**
 * Drives one video play through its lifecycle: connect, play, drop, leave.
 *
 * One play at a time; [play] abandons any play in flight, and every completion re-checks that its
 * play is still the current one before it touches state or the peer.
 *
 * @param transport the WHEP surface.
 * @param peers     builds a peer for each play.
 * @param io        where the blocking HTTP runs; state changes only ever land on [main].
 */
class VideoSession(
    private val transport: WhepTransport,
    private val peers: PeerFactory,
    private val io: Executor,
    private val main: Executor,
    private val onState: (VideoState) -> Unit,
    private val onDelay: (DelayFigure, VideoStats, String) -> Unit = { _, _, _ -> },
) {
    // Per-play record: gen ties it to the completions it started, and frames starts below any real
    // count.
    private class Active(val gen: Int, val assetId: String) {
        var resource: String? = null
        var clock: ClockSample? = null
        lateinit var peer: Peer
        var connected = false
        var frames = -1L
        var lastFrameAt: Long? = null
        var connectedAt: Long? = null
    }

    /** Completions touch these properties on [main] only. */
    private var gen = 0
    private var current: Active? = null
    var state: VideoState = VideoState.Idle
        private set

    /** Connect [assetId] and play it. */
    fun play(assetId: String) {
        endCurrent()
        // Each play gets a fresh generation, and callbacks holding g drop out once current.gen no
        // longer matches.
        val g = ++gen
        val active = Active(g, assetId)
        current = active
        // Events carry g, so a late event from an old peer cannot move the new play's state.
        active.peer = peers.create(eventsFor(g))
        set(VideoState.Connecting)

        active.peer.createOffer { sdp ->
            main.execute {
                if (current?.gen != g) return@execute
                if (sdp == null) {
                    failCurrent(VideoState.CouldNotConnect)
                    return@execute
                }
                io.execute {
                    val result = transport.offer(assetId, sdp)
                    main.execute { onAnswer(g, result) }
                }
            }
        }
    }

    /** Ends the current play and goes back to Idle. */
    fun leave() {
        endCurrent()
        // Bumping gen after teardown keeps completions already queued for the ended play from
        // matching.
        gen++
        set(VideoState.Idle)
    }

    /**
     * Samples the stats for the delay figure and reconciles NO VIDEO against frames actually
     * arriving, not against the connection alone.
     */
    fun tick(nowMs: Long, stats: VideoStats) {
        val a = current ?: return
        if (!a.connected) return

        // The connect time comes from the first tick after onConnected, so the NO VIDEO window
        // counts from there.
        val connectedAt = a.connectedAt ?: nowMs.also { a.connectedAt = it }

        // Only a rising decoded count is a new frame; a repeated count leaves lastFrameAt
        // unchanged.
        if (stats.framesDecoded > 0 && stats.framesDecoded > a.frames) a.lastFrameAt = nowMs
        a.frames = stats.framesDecoded

        // Connected but silent for NO_FRAME_MS: NO VIDEO.
        val last = a.lastFrameAt
        // Example: connected at tick 1000 with no frames, state stays Connecting until tick 8000,
        // where 8000 - 1000 >= 7000 gives NoVideo; a frame at 9000 gives Playing.
        if (last != null && nowMs - last < NO_FRAME_MS) {
            set(VideoState.Playing)
        } else if (nowMs - (last ?: connectedAt) >= NO_FRAME_MS) {
            set(VideoState.NoVideo)
        }

        // Runs on every connected tick even without a state change, and both figures read the same
        // sample.
        onDelay(
            Delay.compute(a.clock, stats.playoutMs, nowMs, a.lastFrameAt),
            stats,
            Delay.why(a.clock, stats.playoutMs, nowMs, a.lastFrameAt),
        )
    }

    // ── completions ────────────────────────────────────────────────────────────

    private fun onAnswer(g: Int, result: OfferResult) {
        val a = current
        if (a == null || a.gen != g) {
            // Superseded mid-flight. The resource was issued anyway — close it server side.
            val r = (result as? OfferResult.Answered)?.resource
            if (r != null) io.execute { transport.end(r) }
            return
        }
        when (result) {
            is OfferResult.Answered -> {
                SafeLog.remember(result.resource) // kept out of logs until forgotten in endCurrent
                a.resource = result.resource
                a.clock = result.clock
                val peer = a.peer
                // The answer applies asynchronously, and a failure tears down only if this play is
                // still current.
                peer.setAnswer(result.sdp) { ok -> main.execute {
                    if (!ok && current?.gen == g) failCurrent(VideoState.CouldNotConnect)
                } }
            }
            OfferResult.NotAllowed -> failCurrent(VideoState.NotAllowed)
            is OfferResult.Busy -> failCurrent(VideoState.Busy)
            OfferResult.CouldNotConnect -> failCurrent(VideoState.CouldNotConnect)
        }
    }

    private fun eventsFor(g: Int): PeerEvents = object : PeerEvents {
        override fun onConnected() { main.execute {
            val a = current ?: return@execute
            if (a.gen == g) a.connected = true
        } }
        override fun onDisconnected() { main.execute {
            // Was connected, now dead — that is a dropped link, not a failed connect.
            val a = current ?: return@execute
            // This only changes state, and ticks wait for the next onConnected; peer and resource
            // stay up until onFailed, leave or a new play ends them.
            if (a.gen == g && a.connected) {
                a.connected = false
                set(VideoState.LinkLost)
            }
        } }
        override fun onFailed() { main.execute {
            val a = current ?: return@execute
            if (a.gen != g) return@execute
            // A failure after connect (or after the drop it follows) reads as LinkLost, before it
            // as CouldNotConnect.
            val lost = a.connected || state == VideoState.LinkLost
            failCurrent(if (lost) VideoState.LinkLost else VideoState.CouldNotConnect)
        } }
    }

    // ── teardown ───────────────────────────────────────────────────────────────

    private fun failCurrent(s: VideoState) {
        endCurrent()
        gen++
        set(s)
    }

    /** Tear the peer and free the seat. Safe to call with nothing playing. */
    private fun endCurrent() {
        val a = current ?: return
        current = null
        a.peer.close()
        // No resource means no answer was taken, so nothing needs ending server side.
        val r = a.resource ?: return
        io.execute {
            transport.end(r)
            SafeLog.forget(r)
        }
    }

    private fun set(s: VideoState) {
        // tick calls this every sample, so onState fires only on real changes.
        if (state == s) return
        state = s
        onState(s)
    }

    companion object {
        /** Frame-less time after which a connected play counts as NO VIDEO. */
        const val NO_FRAME_MS = 7_000L
    }
}
