/*
 * Keeps one control socket to the board open only while the controller reading shows the board
 * free and recent video frames show the view is live, and passes each step's frames through that
 * socket. Controller readings, the 250 ms timer, socket callbacks and off-lock mint results all
 * come back through emit, which changes state under one lock and publishes a LinkView only when
 * the body reports a change. Opening runs Reading or NotConnected to Taking, where the profile
 * read and token mint happen on io, and then to Held in onOpen. Every exit goes through leaveHold,
 * which bumps epoch so that steps tagged with an older epoch are dropped. While held, the token is
 * renewed before expiry, and a gimbal stop left unsent is carried over to the next open.
 */
package ai.lanvania.app.control

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * me is compared against holder user ids to tell this session's own hold apart from others, and
 * nowMs is the only clock, so every timing check compares its readings.
 */
internal class RcLink(
    private val me: String,
    private val tokens: RcTokens,
    private val sockets: RcSockets,
    private val control: ControlSource,
    private val controls: Controls,
    private val profile: TakeProfile,
    private val io: Executor,
    private val scheduler: Scheduler,
    private val nowMs: () -> Long,
    private val onView: (LinkView) -> Unit,
) : RcSocketEvents {

    /**
     * Guards every mutable field below; public methods take it directly or through emit.
     */
    private val lock = Any()
    /**
     * Starts at Reading, and start acts only from Reading, so a second start does nothing.
     */
    private var phase: Phase = Phase.Reading
    private var holder: Holder? = null
    private var token: RcToken? = null
    private var tokenAtMs: Long = 0
    private var socket: RcSocket? = null
    private var watch: Closeable? = null
    /**
     * Bumped on entry to Held and in every leaveHold; callers read it through epoch() and pass it
     * back to offer, so a step built under one hold is never sent on a later one.
     */
    private var epoch = 0L

    /**
     * Frame counters count single frames, while boardSteps counts offer calls.
     */
    private var boardSteps = 0L
    private var sent = 0L
    private var dropped = 0L
    private var opens = 0L
    private var renewals = 0L
    private var sentGimbal = 0L
    private var sentManual = 0L
    private var droppedBacklog = 0L
    private var droppedNotHeld = 0L
    private var droppedClosed = 0L

    private var lastRead: ControlRead = ControlRead.UNKNOWN
    /**
     * Long.MIN_VALUE means never; readFresh and videoAlive test for it before subtracting, so the
     * difference cannot overflow.
     */
    private var lastReadMs = Long.MIN_VALUE
    private var lastVideoMs = Long.MIN_VALUE
    /**
     * The earliest time decideOpen may start a mint; MIN_VALUE allows one at once.
     */
    private var nextMintMs = Long.MIN_VALUE
    /**
     * When the socket was first seen with unflushed data, or MIN_VALUE while it is idle.
     */
    private var busySinceMs = Long.MIN_VALUE

    // What the last sent step commanded, and whether a gimbal stop is still owed.
    private var sentDrive = false
    private var sentCam = false
    /**
     * Outlives the socket: onOpen sends the owed stop before anything else on the next hold.
     */
    private var gimbalStopOwed = false

    // Single flight, touched only under [lock]: at most one mint worker at a
    // time. Stale workers are rejected by the phase check when they report back.
    private var minting = false
    private var videoCheck: Closeable? = null
    private var renewal: Closeable? = null

    /**
     * With profileOk false the link parks at NoProfile with no watch and no timer. Otherwise it
     * subscribes to readings, where the second callback reports UNKNOWN, and starts the repeating
     * video check. It returns true, so the new view is published.
     */
    fun start(profileOk: Boolean): Unit = emit { locked ->
        if (locked.phase != Phase.Reading) return@emit false
        if (!profileOk) {
            locked.phase = Phase.NoProfile
        } else {
            locked.watch = control.open(::onControl) { onControl(ControlRead.UNKNOWN) }
            locked.videoCheck = scheduler.after(VIDEO_CHECK_MS, ::checkVideo)
        }
        true
    }

    fun epoch(): Long = synchronized(lock) { epoch }

    fun phase(): Phase = synchronized(lock) { phase }

    /**
     * The snapshot is taken under the lock, so the counters agree with each other.
     */
    fun counts(): LinkCounts = synchronized(lock) {
        LinkCounts(
            boardSteps, sent, dropped, opens, renewals, sentGimbal, sentManual,
            droppedBacklog, droppedNotHeld, droppedClosed,
        )
    }

    /**
     * Hand one step's frames to the data channel. Dropped (not queued) when
     * the link is not usable for *this* step, or when a droppable step finds
     * the buffer backed up. The [drive]/[cam] flags record what the step
     * *intended*, so loss can be neutralised regardless of whether the frame
     * itself was sent.
     */
    fun offer(
        stepEpoch: Long,
        frames: List<ByteArray>,
        droppable: Boolean,
        drive: Boolean = false,
        cam: Boolean = false,
    ): Unit = synchronized(lock) {
        boardSteps += 1
        // An idle socket resets the stall clock here as well, so socketStalled measures only
        // unbroken backlog.
        socket?.let { if (it.idle()) busySinceMs = Long.MIN_VALUE }
        val s = socket
        // A step built at epoch 4 that arrives after a loss (5) and a reopen (6) fails the epoch
        // check and counts as not held.
        if (phase != Phase.Held || stepEpoch != epoch || s == null) {
            dropped += frames.size
            droppedNotHeld += frames.size
            return@synchronized
        }
        // Only droppable steps give way to backlog; a non-droppable step queues behind it.
        if (droppable && !s.idle()) {
            dropped += frames.size
            droppedBacklog += frames.size
            return@synchronized
        }
        // An empty step leaves sentDrive and sentCam as they were, so a neutral still owed is not
        // forgotten.
        if (frames.isNotEmpty()) {
            sendAll(s, frames)
            sentDrive = drive
            sentCam = cam
        }
    }

    /**
     * Neutralises only what the last sent step commanded, gimbal first, and clears both flags even
     * if the sends fail.
     */
    private fun sendNeutral(s: RcSocket) {
        if (sentCam) sendAll(s, controls.gimbalStopFrames())
        if (sentDrive) sendAll(s, controls.stickNeutralFrames())
        sentDrive = false
        sentCam = false
    }

    /**
     * Each frame is counted on its own: a refused send counts as droppedClosed, and only sent
     * frames are classified.
     */
    private fun sendAll(s: RcSocket, frames: List<ByteArray>) {
        for (f in frames) {
            if (s.send(f)) {
                sent += 1
                when (frameKind(f)) {
                    FrameKind.Gimbal -> sentGimbal += 1
                    FrameKind.Manual -> sentManual += 1
                    FrameKind.Other -> Unit
                }
            } else {
                dropped += 1
                droppedClosed += 1
            }
        }
    }

    /** Records that a video frame arrived: proof the view is live. */
    fun videoFrame(): Unit = synchronized(lock) { lastVideoMs = nowMs() }

    /** A new controller reading. */
    fun onControl(read: ControlRead): Unit = emit { locked ->
        if (
            locked.phase == Phase.Stopped ||
            locked.phase == Phase.NoProfile ||
            locked.phase == Phase.Refused
        ) { return@emit false }
        // The reading is stored even when nothing else changes, because decideOpen and onOpen use
        // it later.
        locked.lastRead = read
        locked.lastReadMs = nowMs()
        val s = locked.socket
        if (s != null) {
            // With a socket open, another holder (or a second session of mine) moves to
            // HeldByOther without a neutral. A board that is neither held nor available goes
            // through loseLink, which does send one.
            val by = locked.otherHolder(read)
            if (by != null) {
                locked.leaveHold(Phase.HeldByOther, by, neutralUnsent = false)
                s.close()
            } else if (read.state != ControlRead.HELD && !read.available) {
                locked.loseLink(s)
            }
        } else {
            locked.decideOpen()
        }
        true
    }

    fun stop(): Unit = emit { locked ->
        if (locked.phase == Phase.Stopped) return@emit false
        val s = locked.socket
        // Neutral is sent only in Held; during Taking no step has been sent.
        if (s != null && locked.phase == Phase.Held) locked.sendNeutral(s)
        locked.leaveHold(Phase.Stopped, by = null, neutralUnsent = false)
        // The socket field is already null after leaveHold, so the resulting onClosed fails its
        // identity check and is ignored.
        s?.close()
        // Closing the watch and timer stops further readings and ticks; the pending renewal was
        // closed in leaveHold.
        locked.watch?.close()
        locked.watch = null
        locked.videoCheck?.close()
        locked.videoCheck = null
        true
    }

    // RcSocketEvents

    @Throws(IOException::class)
    override fun onOpen(socket: RcSocket): Unit = emit { locked ->
        if (socket !== locked.socket || locked.phase != Phase.Taking) return@emit false
        // Opening is the revalidation: someone else may have taken the board
        // during the handshake, while a hold of this session's own is the socket just opened.
        val by = locked.otherHolder(locked.lastRead)
        if (by != null) {
            locked.leaveHold(Phase.HeldByOther, by, neutralUnsent = false)
            socket.close()
        } else {
            locked.phase = Phase.Held
            locked.holder = null
            // Steps tagged with the Taking epoch are now dropped; callers must read the new epoch.
            locked.epoch += 1
            locked.controls.disarm()
            // A close that interrupted a camera move must not freeze the
            // gimbal at its last velocity for the life of the lease.
            if (locked.gimbalStopOwed) locked.sendAll(socket, locked.controls.gimbalStopFrames())
            locked.gimbalStopOwed = false
            locked.scheduleRenewal()
        }
        true
    }

    /**
     * Only the current socket counts. neutralUnsent is true because nothing more can be sent, so
     * an unneutralised camera move becomes an owed stop.
     */
    override fun onClosed(socket: RcSocket, policy: Boolean): Unit = emit { locked ->
        if (socket !== locked.socket) return@emit false
        locked.leaveHold(Phase.LinkLost, by = null, neutralUnsent = true)
        true
    }

    // All of the below run inside [emit]'s lock.

    private fun otherHolder(read: ControlRead): Holder? {
        // A holder counts as mine only when it is on the controller, its userId equals me, and me
        // is non-empty. Holders [mine A, mine B] return B, [mine A] returns null, and [other]
        // returns other.
        if (read.state != ControlRead.HELD) return null
        val mine = read.holders.filter { it.onController && it.userId == me && me.isNotEmpty() }
        return read.holders.firstOrNull { it !in mine }
            ?: mine.getOrNull(1) // a second session of mine holds it too
    }

    /** With no socket open: the first holder, if the board is held. */
    private fun otherHolderWhileClosed(read: ControlRead): Holder? =
        if (read.state == ControlRead.HELD) read.holders.firstOrNull() else null

    /**
     * Live means a frame arrived within VIDEO_LOST_MS, that is 1000 ms.
     */
    private fun videoAlive(): Boolean =
        lastVideoMs != Long.MIN_VALUE && nowMs() - lastVideoMs <= VIDEO_LOST_MS

    /**
     * True while the socket has held unflushed data for longer than
     * [SOCKET_STALL_MS]. A drained queue resets the clock and returns false.
     */
    private fun socketStalled(s: RcSocket): Boolean {
        if (s.idle()) {
            busySinceMs = Long.MIN_VALUE
            return false
        }
        // The clock starts at the first busy observation: busy since t=0 and still busy at t=1250
        // gives 1250 > 1000, which counts as stalled.
        if (busySinceMs == Long.MIN_VALUE) busySinceMs = nowMs()
        return nowMs() - busySinceMs > SOCKET_STALL_MS
    }

    /**
     * Fresh means a reading within CONTROL_SILENT_MS, that is 5000 ms.
     */
    private fun readFresh(): Boolean = lastReadMs != Long.MIN_VALUE && nowMs() - lastReadMs <= CONTROL_SILENT_MS

    /** Stop trusting the link and drop the socket. */
    private fun loseLink(s: RcSocket) {
        // sentCam is read before sendNeutral and leaveHold clear it, so the owed stop is set
        // whenever the last step moved the camera.
        val stopCamera = sentCam
        if (phase == Phase.Held) sendNeutral(s)
        leaveHold(Phase.LinkLost, by = null, neutralUnsent = false)
        // A camera move cut off here still owes a gimbal stop on the next open.
        if (stopCamera) gimbalStopOwed = true
        s.close()
    }

    /** Closed phase: open iff the controller is free and the view is live. */
    private fun decideOpen() {
        val read = lastRead
        // Held by anyone means HeldByOther. An owed stop is dropped when any holder is not this
        // user on the controller.
        if (read.state == ControlRead.HELD) {
            phase = Phase.HeldByOther
            holder = otherHolderWhileClosed(read)
            // Held by someone who is not us: we will not open, so a stop we
            // are owed cannot be delivered and must not carry into the next hold.
            if (read.holders.any { !(it.onController && it.userId == me) }) gimbalStopOwed = false
            return
        }
        if (!read.available || !readFresh()) {
            // LinkLost is kept rather than replaced, so the view still shows the loss.
            if (phase != Phase.LinkLost) phase = Phase.NotConnected
            holder = null
            return
        }
        if (!videoAlive()) {
            // Without video, Held or Taking becomes LinkLost, and any other phase except LinkLost
            // becomes Reading.
            if (phase == Phase.Held || phase == Phase.Taking) phase = Phase.LinkLost
            if (phase != Phase.LinkLost) phase = Phase.Reading
            return
        }
        // Only one mint runs at a time, and none runs before the backoff ends.
        if (minting || nowMs() < nextMintMs) return
        phase = Phase.Taking
        holder = null
        // Profile read and mint run off the lock on [io]. Single flight.
        minting = true
        io.execute(::mintAndOpen)
    }

    private fun mintAndOpen() {
        val profileRead = profile.read()
        // minting is cleared first in every outcome, so the next decideOpen can start again. A
        // result is applied only while the phase is still Taking.
        if (profileRead != TakeRead.Ok) {
            emit { locked ->
                locked.minting = false
                if (locked.phase != Phase.Taking) return@emit false
                if (profileRead == TakeRead.NoProfile) {
                    // NoProfile is terminal: checkVideo no longer calls decideOpen, and onControl
                    // ignores readings.
                    locked.leaveHold(Phase.NoProfile, by = null, neutralUnsent = false)
                } else {
                    // Transient: come back and try again after the backoff.
                    locked.nextMintMs = nowMs() + MINT_RETRY_MS
                    locked.leaveHold(Phase.LinkLost, by = null, neutralUnsent = false)
                }
                true
            }
            return
        }
        // The socket opens from the minted value.
        val minted = tokens.mint(renewOf = null)
        emit { locked ->
            locked.minting = false
            if (locked.phase != Phase.Taking) return@emit false
            when (minted) {
                is Minted.Ok -> {
                    locked.token = minted.token
                    locked.tokenAtMs = nowMs()
                    locked.opens += 1
                    // The phase stays Taking until onOpen, which matches the socket by identity
                    // against this field.
                    locked.socket = sockets.open(minted.token, this)
                }
                Minted.Unavailable -> {
                    locked.nextMintMs = nowMs() + MINT_RETRY_MS
                    locked.leaveHold(Phase.LinkLost, by = null, neutralUnsent = false)
                }
                is Minted.Refused -> locked.leaveHold(Phase.Refused, by = null, neutralUnsent = false)
            }
            true
        }
    }

    /** Renew [RENEW_LEAD_MS] before expiry, but never sooner than [RENEW_FLOOR_MS] from now. */
    private fun scheduleRenewal() {
        // Any earlier renewal is cancelled first, so at most one is pending.
        renewal?.close()
        val held = token ?: return
        val current = socket ?: return
        val aged = nowMs() - tokenAtMs
        // A lifetime of 60000 with 1000 aged gives 60000 − 20000 − 1000 = 39000 ms; a lifetime of
        // 20000 gives a negative value, raised to 5000.
        val wait = (held.lifetimeMs - RENEW_LEAD_MS - aged).coerceAtLeast(RENEW_FLOOR_MS)
        // One socket, one token: a renewal belongs to exactly the socket it
        // was scheduled for, and names that token when it fires.
        renewal = scheduler.after(wait) { io.execute { renew(current, held) } }
    }

    /**
     * Off-lock, then validated again: maybe the socket died while minting, in
     * which case the fresh token has nowhere to go.
     *
     * @param current the token [s] held when the renewal was scheduled.
     */
    private fun renew(s: RcSocket, current: RcToken) {
        // The mint is handed the token being replaced; the result is checked against the same
        // socket under the lock.
        val minted = tokens.mint(current)
        emit { locked ->
            if (s !== locked.socket || locked.phase != Phase.Held) return@emit false
            when (minted) {
                is Minted.Ok -> {
                    // The new token goes out as a reauth JSON text. Only if it is sent is the
                    // token adopted and the next renewal timed from now.
                    val sent = s.sendText(
                        JSONObject().put("type", "reauth").put("token", minted.token.token).toString(),
                    )
                    if (sent) {
                        locked.token = minted.token
                        locked.tokenAtMs = nowMs()
                        locked.renewals += 1
                        locked.scheduleRenewal()
                    } else {
                        // A refused reauth send is treated as a lost link, neutral included.
                        locked.loseLink(s)
                    }
                }
                Minted.Unavailable -> {
                    // Transient: retry with the same token.
                    locked.renewal = locked.scheduler.after(RENEW_RETRY_MS) {
                        locked.io.execute { locked.renew(s, current) }
                    }
                }
                is Minted.Refused -> {
                    // Refused: neutralise and give up the hold.
                    locked.sendNeutral(s)
                    locked.leaveHold(Phase.Refused, by = null, neutralUnsent = false)
                    s.close()
                }
            }
            true
        }
    }

    /** The video floor: a 250ms timer and nothing else. */
    private fun checkVideo(): Unit = emit { locked ->
        if (locked.phase == Phase.Stopped) return@emit false
        // The timer is rescheduled before any branch runs, so it keeps ticking until the phase is
        // Stopped.
        locked.videoCheck = locked.scheduler.after(VIDEO_CHECK_MS, locked::checkVideo)
        val s = locked.socket
        // A socket that has not flushed in SOCKET_STALL_MS is a dead socket
        // wearing a held phase: stop trusting it and cancel it rather than
        // waiting on a graceful close.
        if (s != null && locked.socketStalled(s)) {
            // A stalled socket cannot deliver a neutral, so the camera move is recorded as an owed
            // stop and the socket is cancelled rather than closed.
            locked.leaveHold(Phase.LinkLost, by = null, neutralUnsent = true)
            s.cancel()
        } else if (s != null && (!locked.videoAlive() || !locked.readFresh())) {
            locked.loseLink(s)
        } else if (s == null && locked.phase != Phase.Refused && locked.phase != Phase.NoProfile) {
            locked.decideOpen() // the mint backoff expiring, or view returning
        }
        true
    }

    /**
     * The single exit from a hold: clearing socket and token makes later callbacks from the old
     * socket fail their identity checks.
     */
    private fun leaveHold(next: Phase, by: Holder?, neutralUnsent: Boolean = false) {
        // A camera move we never neutralised leaves a stop owed. Clearing a
        // standing one would strand the gimbal's velocity, so both hold.
        gimbalStopOwed = if (next == Phase.HeldByOther) {
            false
        } else {
            gimbalStopOwed || (neutralUnsent && sentCam)
        }
        sentCam = false
        socket = null
        token = null
        renewal?.close()
        renewal = null
        // Steps built for the hold just left are now dropped in offer.
        epoch += 1
        sentDrive = false
        busySinceMs = Long.MIN_VALUE
        controls.disarm()
        phase = next
        holder = by
    }

    private fun view() = LinkView(phase, holder)

    /** Runs [body] under [lock]; publishes the view afterwards only if [body] returns true. */
    private inline fun emit(crossinline body: (RcLink) -> Boolean) {
        // The view is built under the lock so it stays consistent, and onView runs after the lock
        // is released.
        val view = synchronized(lock) {
            if (body(this)) view() else null
        } ?: return
        onView(view)
    }

    /**
     * All values are milliseconds; the 250 ms check runs four times per VIDEO_LOST_MS.
     */
    companion object {
        const val CONTROL_SILENT_MS = 5000L
        const val MINT_RETRY_MS = 2000L
        const val RENEW_FLOOR_MS = 5000L
        const val RENEW_LEAD_MS = 20000L
        const val RENEW_RETRY_MS = 2000L
        const val SOCKET_STALL_MS = 1000L
        const val VIDEO_CHECK_MS = 250L
        const val VIDEO_LOST_MS = 1000L
    }
}

/**
 * Classifies a board frame by its message id: frames starting 0xFD carry a
 * 24-bit id in bytes 7..9, frames starting 0xFE an 8-bit id in byte 5.
 */
fun frameKind(f: ByteArray): FrameKind {
    // The three bytes are combined low byte first: bytes 7..9 of 0x4C, 0, 0 give 76, which is
    // Gimbal. Frames too short for their marker count as Other.
    val id = if (f.size >= 10 && f[0] == 0xFD.toByte()) {
        (f[7].toInt() and 0xff) or ((f[8].toInt() and 0xff) shl 8) or ((f[9].toInt() and 0xff) shl 16)
    } else if (f.size >= 6 && f[0] == 0xFE.toByte()) {
        f[5].toInt() and 0xff
    } else {
        return FrameKind.Other
    }
    return when (id) {
        69 -> FrameKind.Manual
        76 -> FrameKind.Gimbal
        else -> FrameKind.Other
    }
}
