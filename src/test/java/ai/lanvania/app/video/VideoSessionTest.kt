/*
 * VideoSession's generations and outcomes with a fake WHEP transport and peers: io work waits in a
 * queue until the test runs it, main work runs at once.
 */
package ai.lanvania.app.video

import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoSessionTest {
    /**
     * The fake keeps the offer and answer callbacks, so each test decides when and how they
     * complete. `events` is what the session handed to the peer factory.
     */
    class FakePeer(val events: PeerEvents) : Peer {
        var offer: ((String?) -> Unit)? = null
        var answer: ((Boolean) -> Unit)? = null
        var closed = false
        override fun createOffer(done: (String?) -> Unit) { offer = done }
        override fun setAnswer(sdp: String, done: (Boolean) -> Unit) { answer = done }
        override fun close() { closed = true }
    }

    /**
     * The io executor only queues work until `drain`, while the main executor runs at once.
     */
    private val io = ArrayDeque<Runnable>()
    private val peers = mutableListOf<FakePeer>()
    private val ended = mutableListOf<String>()
    /**
     * Whatever this holds is returned for every offer. It is read when the queued io work runs,
     * not when play is called.
     */
    private var result: OfferResult = OfferResult.CouldNotConnect
    private val transport = object : WhepTransport {
        override fun offer(assetId: String, sdp: String) = result
        override fun end(resource: String) { ended += resource }
    }
    private val session = VideoSession(transport, { FakePeer(it).also { peers += it } }, Executor { io += it }, Executor { it.run() }, {})

    /**
     * Tasks queued while draining are run too.
     */
    private fun drain() { while (io.isNotEmpty()) io.removeFirst().run() }

    private fun answered(r: String) = OfferResult.Answered("answer", r, null)

    /** Plays, answers with [r] and returns the peer. */
    private fun play(r: OfferResult): FakePeer {
        session.play("a")
        result = r
        peers.last().offer!!("offer")
        drain()
        return peers.last()
    }

    private fun stats(frames: Long) = VideoStats(frames, null, null, null, null)

    /**
     * Replacing a play closes the old peer at once. Its offer, still queued, gets /r1 on drain,
     * and the session ends that resource because it is no longer current. A failure reported by
     * the old peer leaves the new play Connecting.
     */
    @Test fun replacedPlayIgnoresItsLateAnswerAndEvents() {
        session.play("a")
        val old = peers.last()
        old.offer!!("offer")
        result = answered("/r1")
        session.play("b")
        assertTrue(old.closed)
        drain()
        assertEquals(listOf("/r1"), ended)
        old.events.onFailed()
        assertEquals(VideoState.Connecting, session.state)
    }

    /**
     * A failed offer closes the peer without any io work. A rejected answer ends its resource only
     * after a drain. A failure reported before the answer is applied also gives CouldNotConnect.
     */
    @Test fun connectFailures() {
        session.play("a")
        peers.last().offer!!(null)
        assertEquals(VideoState.CouldNotConnect, session.state)
        assertTrue(peers.last().closed)
        play(answered("/r2")).answer!!(false)
        assertEquals(VideoState.CouldNotConnect, session.state)
        drain()
        assertEquals(listOf("/r2"), ended)
        val outcomes = mapOf(OfferResult.NotAllowed to VideoState.NotAllowed, OfferResult.Busy(5) to VideoState.Busy,
            OfferResult.CouldNotConnect to VideoState.CouldNotConnect)
        outcomes.forEach { (r, s) ->
            play(r)
            assertEquals(s, session.state)
        }
        play(answered("/r3")).events.onFailed()
        assertEquals(VideoState.CouldNotConnect, session.state)
    }

    /**
     * Frames counted before the connection is up do not make it Playing. With no frame by tick
     * 8000 the state turns to NoVideo, but not at 7999. Frames last grew at 9000, so 16000 is 7000
     * ms later and gives NoVideo, while 15999 still shows Playing.
     */
    @Test fun framesDecidePlayingOrNoVideoThenLinkLostAndLeave() {
        val p = play(answered("/r4"))
        p.answer!!(true)
        p.events.onDisconnected()
        session.tick(500, stats(9))
        assertEquals(VideoState.Connecting, session.state)
        p.events.onConnected()
        session.tick(1000, stats(0))
        session.tick(7999, stats(0))
        assertEquals(VideoState.Connecting, session.state)
        session.tick(8000, stats(0))
        assertEquals(VideoState.NoVideo, session.state)
        session.tick(9000, stats(5))
        assertEquals(VideoState.Playing, session.state)
        p.events.onDisconnected()
        session.tick(10000, stats(5))
        assertEquals(VideoState.LinkLost, session.state)
        p.events.onConnected()
        session.tick(15999, stats(5))
        assertEquals(VideoState.Playing, session.state)
        session.tick(16000, stats(5))
        assertEquals(VideoState.NoVideo, session.state)
        // This disconnect shows LinkLost at once, with no tick in between.
        p.events.onDisconnected()
        assertEquals(VideoState.LinkLost, session.state)
        // Losing the link neither ends the resource nor closes the peer, and a later failure keeps
        // LinkLost. Only `leave`, followed by a drain, does both and returns the session to Idle.
        assertTrue(ended.isEmpty() && !p.closed)
        p.events.onFailed()
        assertEquals(VideoState.LinkLost, session.state)
        session.leave()
        drain()
        assertEquals(VideoState.Idle, session.state)
        assertEquals(listOf("/r4"), ended)
        assertTrue(p.closed)
    }
}
