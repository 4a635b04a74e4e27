/*
 * RcLink's phases with fakes: recording sockets and controls, a settable clock, a scheduler run as
 * the clock moves, a direct io executor and a lambda transport for the mints.
 */
package ai.lanvania.app.control

import ai.lanvania.app.net.Reply
import ai.lanvania.app.net.Transport
import java.io.Closeable
import java.util.concurrent.Executor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RcLinkTest {
    /**
     * Records byte 5 of each frame sent, every text, and whether close or cancel was called.
     * Setting idle to false makes the link treat the socket as backed up.
     */
    class Sock : RcSocket {
        val frames = mutableListOf<Int>()
        val texts = mutableListOf<String>()
        var idle = true
        var closed = false
        var cancelled = false
        /**
         * Sending always reports success, so every frame the link passes on shows up in frames.
         */
        override fun send(frame: ByteArray): Boolean { frames += frame[5].toInt(); return true }
        override fun sendText(text: String): Boolean { texts += text; return true }
        override fun close() { closed = true }
        override fun cancel() { cancelled = true }
        override fun idle() = idle
    }

    /**
     * A scheduled callback, due at absolute time at on the fake clock.
     */
    private class Task(val at: Long, val run: () -> Unit)

    /** One link and its fakes; frames are v1 frames whose byte 5 (the id) is what Sock records. */
    private class Rig {
        /**
         * now is the only clock the link reads, moved solely by run.
         */
        var now = 0L
        val tasks = mutableListOf<Task>()
        /**
         * Each mint request is logged as its URL followed by its header values, joined by spaces,
         * so a renewal shows the old token after the URL.
         */
        val urls = mutableListOf<String>()
        /**
         * The default token has iat 0 and exp 10, giving a 10 s lifetime.
         */
        var reply = Reply(200, """{"token":"${jwt("""{"dep":"d","iat":0,"exp":10}""")}"}""")
        var take = TakeRead.Ok
        val sockets = mutableListOf<Sock>()
        /**
         * Keeps the holder from the last status the link reported.
         */
        var holder: Holder? = null
        val transport = object : Transport {
            override fun send(method: String, url: String, body: String?, bearer: String?, headers: Map<String, String>): Reply {
                urls += (listOf(url) + headers.values).joinToString(" ")
                return reply
            }
        }
        val controls = object : Controls {
            override fun disarm() {}
            override fun stickNeutralFrames() = listOf(frame(NEUTRAL))
            override fun gimbalStopFrames() = listOf(frame(GIMBAL_STOP))
        }
        /**
         * Each socket the link opens is appended to sockets. The io executor runs inline, so a
         * mint's result lands before the calling method returns. A scheduled task's Closeable
         * removes it from tasks, so a cancelled timer never fires.
         */
        val link = RcLink(
            "me", RcTokens("http://h", transport, { "b" }, "i", "a"),
            object : RcSockets { override fun open(token: RcToken, events: RcSocketEvents) = Sock().also { sockets += it } },
            ControlSource { _, _ -> Closeable {} }, controls, TakeProfile { take }, Executor { it.run() },
            Scheduler { ms, task -> Task(now + ms, task).also { tasks += it }.let { t -> Closeable { tasks -= t } } },
            { now }, { holder = it.holder },
        )
        val phase get() = link.phase()

        /** Moves the clock in 250 ms steps, with a video frame and a free reading at each unless told not. */
        fun run(ms: Long, video: Boolean = true, reads: Boolean = true) = repeat((ms / 250).toInt()) {
            now += 250
            if (video) link.videoFrame()
            if (reads) link.onControl(FREE)
            // The search restarts after each task, because a task may schedule or cancel others,
            // and every task due by now runs within this step.
            while (true) tasks.firstOrNull { it.at <= now }?.also { tasks -= it }?.run?.invoke() ?: break
        }

        /**
         * Both a video frame and a free reading are needed to leave Reading, as the first test
         * shows.
         */
        fun take() {
            link.start(true)
            link.videoFrame()
            link.onControl(FREE)
        }

        /**
         * Completes a take by opening the socket the link itself requested.
         */
        fun hold(): Sock = take().let { sockets.last().also(link::onOpen) }

        /**
         * Offers under the link's current epoch, so the frame is never dropped as stale.
         */
        fun step(id: Int, drive: Boolean = false, cam: Boolean = false, droppable: Boolean = false) =
            link.offer(link.epoch(), listOf(frame(id)), droppable, drive, cam)
    }

    companion object {
        const val NEUTRAL = 69
        const val GIMBAL_STOP = 76
        const val MOVE = 1
        internal val FREE = ControlRead("available", emptyList())
        /**
         * A 6-byte frame led by -2 whose byte 5 is the id that Sock records.
         */
        fun frame(id: Int) = byteArrayOf(-2, 0, 0, 0, 0, id.toByte())
    }

    @Test fun readingTakingHeldAndEpochDrops() {
        val r = Rig()
        r.link.start(true)
        // A free reading before any video frame leaves the link in Reading. After a video frame,
        // the next one moves it to Taking with exactly one mint request.
        r.link.onControl(FREE)
        assertEquals(Phase.Reading, r.phase)
        r.link.videoFrame()
        r.link.onControl(FREE)
        assertEquals(Phase.Taking, r.phase)
        assertEquals(listOf("http://h/api/assets/a/mavlink-operator-tokens"), r.urls)
        // The epoch captured while Taking is reused below to show that frames offered under it are
        // dropped.
        val taking = r.link.epoch()
        // A socket the link did not open is ignored, and the phase stays Taking.
        r.link.onOpen(Sock())
        assertEquals(Phase.Taking, r.phase)
        // The relay may report the new socket's own hold before onOpen arrives.
        r.link.onControl(ControlRead("held", listOf(Holder("me", "", "rc"))))
        r.link.onOpen(r.sockets.single())
        assertEquals(Phase.Held, r.phase)
        // Both MOVE frames are dropped, counting 2 in droppedNotHeld and dropped. Only NEUTRAL
        // reaches the socket and counts once in sent and sentManual.
        r.link.offer(taking, listOf(frame(MOVE), frame(MOVE)), false)
        r.step(NEUTRAL)
        assertEquals(listOf(NEUTRAL), r.sockets.single().frames)
        val c = r.link.counts()
        assertEquals(listOf(2L, 2L, 1L, 1L), listOf(c.droppedNotHeld, c.dropped, c.sent, c.sentManual))
    }

    @Test fun heldByOther() {
        val r = Rig()
        r.link.start(true)
        r.link.videoFrame()
        // Another user's hold gives HeldByOther, passes Ann to the holder callback, and opens no
        // socket.
        r.link.onControl(ControlRead("held", listOf(Holder("u2", "Ann", "rc"))))
        assertEquals(Phase.HeldByOther, r.phase)
        assertEquals("Ann", r.holder?.name)
        assertTrue(r.sockets.isEmpty())
        // Once freed, the link takes again and opens a socket.
        r.link.onControl(FREE)
        r.link.onOpen(r.sockets.single())
        val s = r.sockets.single()
        r.step(MOVE, drive = true)
        r.link.onControl(ControlRead("held", listOf(Holder("me", "", "rc"))))
        assertEquals(Phase.Held, r.phase)
        // A second holder next to me means losing control: HeldByOther, Bo reported, the socket
        // closed and no neutral frame sent after MOVE.
        r.link.onControl(ControlRead("held", listOf(Holder("me", "", "rc"), Holder("u3", "Bo", "dashboard"))))
        assertEquals(Phase.HeldByOther, r.phase)
        assertEquals("Bo", r.holder?.name)
        assertTrue(s.closed)
        assertEquals(listOf(MOVE), s.frames)
    }

    @Test fun videoLostAndControlSilent() {
        val r = Rig()
        val s = r.hold()
        r.step(MOVE, drive = true)
        // With a drive step sent, 1000 ms without video keeps Held, and 1250 ms gives LinkLost.
        // NEUTRAL follows MOVE and the socket is closed, not cancelled.
        r.run(1000, video = false)
        assertEquals(Phase.Held, r.phase)
        r.run(250, video = false)
        assertEquals(Phase.LinkLost, r.phase)
        assertEquals(listOf(MOVE, NEUTRAL), s.frames)
        assertTrue(s.closed && !s.cancelled)

        val q = Rig()
        q.hold()
        // Without control readings, Held survives 5000 ms and is lost at 5250.
        q.run(5000, reads = false)
        assertEquals(Phase.Held, q.phase)
        q.run(250, reads = false)
        assertEquals(Phase.LinkLost, q.phase)
        val n = Rig()
        n.link.start(true)
        // An UNKNOWN reading while Reading gives NotConnected.
        n.link.onControl(ControlRead.UNKNOWN)
        assertEquals(Phase.NotConnected, n.phase)
    }

    @Test fun stallCancelsAndOwedGimbalStopGoesFirstOnReopen() {
        val r = Rig()
        val s = r.hold()
        r.step(MOVE, cam = true)
        // The cam step went out. Once the socket stops being idle, the droppable step is discarded
        // and counted in droppedBacklog.
        s.idle = false
        r.step(MOVE, droppable = true)
        assertEquals(1L, r.link.counts().droppedBacklog)
        // While the socket stays busy, Held lasts 1250 ms and turns LinkLost at 1500. The socket
        // is cancelled, not closed, and receives nothing more.
        r.run(1250)
        assertEquals(Phase.Held, r.phase)
        r.run(250)
        assertEquals(Phase.LinkLost, r.phase)
        assertTrue(s.cancelled && !s.closed)
        assertEquals(listOf(MOVE), s.frames)
        // 250 ms later the link takes again. On reopening, GIMBAL_STOP is the first frame, because
        // the last step moved the camera.
        r.run(250)
        assertEquals(Phase.Taking, r.phase)
        r.link.onOpen(r.sockets.last())
        assertEquals(listOf(GIMBAL_STOP), r.sockets.last().frames)
    }

    @Test fun renewal() {
        val r = Rig()
        val s = r.hold()
        val first = JSONObject(r.reply.body).getString("token")
        // The next token runs from iat 5 to exp 15.
        r.reply = Reply(200, """{"token":"${jwt("""{"dep":"d","iat":5,"exp":15}""")}"}""")
        // Within 5000 ms a renewal goes out with ?renew=1 and the old token. The new token is sent
        // on the open socket as a reauth text, and renewals reaches 1.
        r.run(5000)
        assertEquals("http://h/api/assets/a/mavlink-operator-tokens?renew=1 $first", r.urls.last())
        val reauth = JSONObject(s.texts.single())
        assertEquals("reauth", reauth.getString("type"))
        assertEquals(JSONObject(r.reply.body).getString("token"), reauth.getString("token"))
        assertEquals(1L, r.link.counts().renewals)
        r.reply = Reply(503, "")
        // A 503 renewal is retried within the next 5000 ms (third request), and the hold is kept.
        r.run(5000)
        assertEquals(3, r.urls.size)
        assertEquals(Phase.Held, r.phase)
        r.reply = Reply(403, "")
        r.step(MOVE, drive = true)
        // A 403 renewal within 2000 ms (fourth request) gives Refused. NEUTRAL is sent after the
        // drive step and the socket is closed.
        r.run(2000)
        assertEquals(4, r.urls.size)
        assertEquals(Phase.Refused, r.phase)
        assertEquals(listOf(MOVE, NEUTRAL), s.frames)
        assertTrue(s.closed)
    }

    @Test fun takeOutcomes() {
        val off = Rig()
        // Starting with false ends in NoProfile once video and a free reading arrive.
        off.link.start(false)
        off.link.videoFrame()
        off.link.onControl(FREE)
        assertEquals(Phase.NoProfile, off.phase)
        val none = Rig().apply { take = TakeRead.NoProfile }
        none.take()
        assertEquals(Phase.NoProfile, none.phase)
        // A 404 mint gives Refused, and 2500 ms later there has still been only one request.
        val refused = Rig().apply { reply = Reply(404, "") }
        refused.take()
        assertEquals(Phase.Refused, refused.phase)
        refused.run(2500)
        assertEquals(1, refused.urls.size)
        // A 500 mint gives LinkLost. With a good reply restored, the phase stays LinkLost at 1750
        // ms and retakes at 2000.
        val busy = Rig().apply { reply = Reply(500, "") }
        busy.take()
        assertEquals(Phase.LinkLost, busy.phase)
        busy.reply = Rig().reply
        busy.run(1750)
        assertEquals(Phase.LinkLost, busy.phase)
        busy.run(250)
        assertEquals(Phase.Taking, busy.phase)
        // Only busy's retry opened a socket.
        assertTrue(none.sockets.isEmpty() && refused.sockets.isEmpty() && busy.sockets.size == 1)
    }
}
