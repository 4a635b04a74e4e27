/*
 * Runs remote control for one asset: start() launches a board thread that fetches the asset's
 * capability document, opens either the Herelink's own controls or an MK32 board, then wires the
 * board to an RcLink and feeds it control steps until stopped. The stopped flag, the controller
 * and the link are shared between that thread and stop(), and each of them is checked or installed
 * under the controller's own lock. A single timer thread carries the periodic counts report, the
 * link's delayed tasks and the control-source reopen retries, while a single io thread carries the
 * link's sends. The counts report reads whatever link is installed at the time.
 */
package ai.lanvania.app.control

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Transport
import zalritec.Zalritec
import java.io.Closeable
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// Remote control of one asset: the capability document picks the stick board (or the Herelink's
// own controls), and an RcLink carries each control step from that board to the vehicle.
// A steady loop offers every step to the link; counts are logged every COUNTS_EVERY_MS.
class RcController(
    private val base: String,
    private val transport: Transport,
    private val bearer: () -> String?,
    private val me: String,
    private val installId: String,
    private val assetId: String,
    private val sockets: RcSockets,
    private val onView: (LinkView) -> Unit,
    private val log: (String) -> Unit,
    // True when a Herelink's own controls drive the vehicle instead of an MK32 board; no stick
    // profile is read from the capabilities then.
    private val herelink: () -> Boolean = { false },
    // Receives the stick profile; null when none applies.
    private val onProfile: (StickProfile?) -> Unit = {},
    private val profileView: (String) -> String = Zalritec::profileView,
    private val open: (String, Boolean) -> Opened = { caps, hl ->
        openController(caps, hl, { HerelinkControls.open(it, true) }, { Mk32Controls.open(it) })
    },
) {
    // One thread runs the report, the link's delayed tasks and the reopen retries, so a slow task
    // here delays the others; daemon threads do not keep the process alive.
    private val timers = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "lanvania-rc-timers").apply { isDaemon = true }
    }
    // Sends run one at a time in the order the link submits them.
    private val io = Executors.newSingleThreadExecutor {
        Thread(it, "lanvania-rc-io").apply { isDaemon = true }
    }
    private val phases = PhaseLog(log)

    private var board: Thread? = null
    // stop() and the board loop check stopped and install the controller and the link under
    // this object's lock.
    @Volatile
    private var controller: Controller? = null
    @Volatile
    private var link: RcLink? = null
    @Volatile
    private var stopped = false

    fun videoFrame() {
        link?.videoFrame()
    }

    fun start() {
        val thread = Thread({ boardLoop() }, "lanvania-rc-board").apply { isDaemon = true }
        thread.start()
        board = thread
        timers.scheduleWithFixedDelay(::report, COUNTS_EVERY_MS, COUNTS_EVERY_MS, TimeUnit.MILLISECONDS)
    }

    private fun boardLoop() {
        // The capability document names the board; null means we were stopped first.
        val capabilities = readCapabilities() ?: return
        val isHerelink = herelink()
        val opened = synchronized(this) {
            if (stopped) return
            // Publishing under the lock means a concurrent stop() cannot land between the stopped
            // check and the publish; the profile is parsed from profileView's rendering of the
            // capabilities, never for a Herelink.
            onProfile(if (isHerelink) null else StickProfile.parse(profileView(capabilities)))
            open(capabilities, isHerelink).also { if (it is Opened.Board) controller = it.controls }
        }
        if (isHerelink) log("rc kind=herelink")
        // Any result other than Opened.Board ends the loop without a link; no controller was
        // recorded in that case, so stop() has nothing to close.
        if (opened !is Opened.Board) {
            onView(LinkView(Phase.NoBoard))
            log("rc phase=NoBoard")
            return
        }
        val ctl = opened.controls
        // nowMs is monotonic milliseconds: a nanoTime of 7_500_000_000 gives 7500, unaffected by
        // wall-clock changes.
        val newLink = RcLink(
            me = me,
            tokens = RcTokens(base, transport, bearer, installId, assetId),
            sockets = sockets,
            control = StreamControlSource(base, bearer, assetId).reopening(timers),
            controls = ctl,
            profile = TakeReader(
                base, transport, bearer, assetId, ctl, isHerelink, profileView,
                // Profiles arriving after stop() are not published.
                { profile -> synchronized(this) { if (!stopped) onProfile(profile) } },
                { stopped },
            ),
            io = { r ->
                try {
                    // Once stop() has shut io down, execute throws and the send is dropped.
                    io.execute(r)
                } catch (_: RejectedExecutionException) {
                }
            },
            scheduler = { ms, task ->
                try {
                    val f = timers.schedule(
                        { task() },
                        ms,
                        TimeUnit.MILLISECONDS,
                    )
                    // Cancelling with false lets a task already running finish; after shutdown the
                    // caller gets a handle whose close does nothing.
                    Closeable { f.cancel(false) }
                } catch (_: RejectedExecutionException) {
                    Closeable { }
                }
            },
            nowMs = { System.nanoTime() / 1_000_000 },
            onView = { v ->
                phases.seen(v.phase)
                onView(v)
            },
        )
        synchronized(this) {
            if (stopped) {
                // stop ran before the link was installed: release the controller here.
                ctl.close()
                return
            }
            link = newLink
        }
        // From here on stop() reaches the link through link?.stop().
        newLink.start(opened.profileOk)
        // Each step is offered under the link epoch read before the step was taken.
        while (!stopped) {
            val epoch = newLink.epoch()
            // next is given STEP_WAIT_MS, so stopped is rechecked between steps and the loop ends
            // at the first check after stop() sets it.
            val step = ctl.next(STEP_WAIT_MS)
            newLink.offer(epoch, step.frames, step.droppable, step.drive, step.cam)
        }
    }

    private fun readCapabilities(): String? {
        // The asset id is form-encoded, so "a b/c" becomes "a+b%2Fc".
        val path = "/api/assets/${URLEncoder.encode(assetId, "UTF-8")}/capabilities"
        while (!stopped) {
            // No token, a network failure or any reply other than 200 or 4xx, such as a 503, falls
            // through to the CAPS_RETRY_MS sleep and another try.
            bearer()?.let { token ->
                try {
                    val reply = transport.send("GET", base + path, body = null, bearer = token)
                    if (reply.code == 200) return reply.body
                    // A 4xx answer is final: go on with an empty document.
                    if (reply.code in 400..499) return "{}"
                } catch (_: NoNetwork) {
                }
            }
            try {
                Thread.sleep(CAPS_RETRY_MS)
            } catch (_: InterruptedException) {
                // stop() interrupts the board thread, which ends this wait early; null makes
                // boardLoop exit without opening a controller.
                return null
            }
        }
        return null
    }

    private fun report() {
        // Before a link is installed, or when no board was opened, nothing is logged.
        val l = link ?: return
        val c = l.counts()
        log(
            "rc phase=${l.phase().name} board_steps=${c.boardSteps}" +
                " frames_sent=${c.sent} sent_gimbal=${c.sentGimbal}" +
                " sent_manual=${c.sentManual} frames_dropped=${c.dropped}" +
                " dropped_backlog=${c.droppedBacklog}" +
                " dropped_not_held=${c.droppedNotHeld}" +
                " dropped_closed=${c.droppedClosed}" +
                " opens=${c.opens} renewals=${c.renewals}",
        )
    }

    // Waits up to ms for the board loop thread to finish.
    internal fun joinBoard(ms: Long) {
        board?.join(ms)
    }

    fun stop() {
        synchronized(this) {
            // Only the first call tears down; later calls return at once.
            if (stopped) return
            stopped = true
        }
        // Either end may be null if the loop has not got that far; it re-checks stopped before
        // it installs anything.
        link?.stop()
        // The final report runs after link.stop() and before the executors are shut down.
        report()
        controller?.close()
        // The interrupt wakes the board thread from the capability retry sleep.
        board?.interrupt()
        // shutdownNow cancels the periodic report and pending delayed tasks; later schedule or
        // execute calls throw RejectedExecutionException, which the send, after and reopen paths
        // catch.
        timers.shutdownNow()
        io.shutdownNow()
    }

    companion object {
        const val CAPS_RETRY_MS = 3_000L
        const val COUNTS_EVERY_MS = 5_000L
        const val STEP_WAIT_MS = 200L
    }
}

// Reopens the source retryMs after it ends, until the returned handle is closed.
internal fun ControlSource.reopening(timers: ScheduledExecutorService, retryMs: Long = 2_000) =
    ControlSource { onRead, _ ->
        val lock = Any()
        var closed = false
        var current: Closeable? = null
        // Each open passes an end callback that reports UNKNOWN and schedules another openOnce
        // retryMs later, e.g. an end at 10_000 ms gives a reopen at 12_000 ms; a retry that fires
        // after the handle closed sees closed and opens nothing.
        fun openOnce() {
            synchronized(lock) {
                if (closed) return
                current = this@reopening.open(onRead) {
                    // Report the gap as unknown, then retry.
                    onRead(ControlRead.UNKNOWN)
                    try {
                        timers.schedule({ openOnce() }, retryMs, TimeUnit.MILLISECONDS)
                    } catch (_: Exception) {
                        // Scheduler shut down: nothing to retry into.
                    }
                }
            }
        }
        openOnce()
        // Because close takes the same lock as openOnce, a reopen either finishes first and its
        // source is closed here, or runs after and skips.
        Closeable { synchronized(lock) { closed = true; current?.close() } }
    }

// Picks the Herelink's own controls when one is attached, the MK32 board otherwise.
internal fun openController(
    caps: String,
    herelinkAttached: Boolean,
    openHerelink: (String) -> Opened,
    openMk32: (String) -> Opened,
): Opened = if (herelinkAttached) openHerelink(caps) else openMk32(caps)
