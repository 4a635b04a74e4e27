/*
 * Hosts one drone's live picture and ties it to a [VideoSession]. [show] records the asset.
 * [start] plays only when the view is attached, the activity is started and this display may draw,
 * and then also starts the remote controller and the stats and chrome loops. Frames pass through
 * [tap] to the renderer, the controller and the overlay. Activity start/stop callbacks and window
 * attach/detach drive [start] and [stop], which cancel the loops, stop the controller and leave
 * the session. Stats polled each second go back to the session on the main thread, and state
 * changes repaint the overlay.
 */
package ai.lanvania.app.video

import ai.lanvania.app.AppGraph
import ai.lanvania.app.control.LinkView
import ai.lanvania.app.control.Phase
import ai.lanvania.app.control.RcController
import ai.lanvania.app.control.StickProfile
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The full-screen drone view: a [SurfaceViewRenderer] inside the
 * [DroneChrome] overlay, fed by a WHEP [VideoSession], with optional remote
 * controls for the shown asset. Playback runs only while the view is
 * attached, its activity is started and its display may draw.
 *
 * Delay samples are logged for diagnostics only.
 */
class VideoScreen(
    private val activity: Activity,
    apiBase: String,
    bearer: () -> String?,
    hostHeader: String? = null,
    private val controls: ((assetId: String, onLink: (LinkView) -> Unit, onProfile: (StickProfile?) -> Unit) -> RcController)? = null,
    onBack: () -> Unit = {},
) : FrameLayout(activity) {

    private val handler = Handler(Looper.getMainLooper())
    // Always posts, so a task handed to [main] runs later on the UI thread even when it is
    // submitted from that thread.
    private val main = Executor { handler.post(it) }
    private val renderer = SurfaceViewRenderer(activity)
    // The overlay's clock is System.nanoTime scaled to milliseconds, which is monotonic, unlike
    // wall-clock time.
    private val chrome = DroneChrome(activity, { System.nanoTime() / 1_000_000 }, onBack, { retry() })

    // Whether the activity is started.
    private var inFront = true

    // The asset passed to [show].
    private var assetId: String? = null
    // Set by the peers lambda whenever the session builds a peer and cleared in [stop]; [statsLoop]
    // requests stats only while it is set.
    private var peer: WebRtcPeer? = null

    /** Remote controller for [rcAsset], created in [startControls] and
     * stopped in [stopControls]. */
    @Volatile private var rc: RcController? = null
    // The asset [rc] was made for; it is set and cleared together with [rc].
    private var rcAsset: String? = null
    // Counts stats samples for [DELAY_EVERY]; it is never reset, so with 5 the 5th, 10th, 15th
    // samples are logged across all plays.
    private var ticks = 0

    // Runs on the thread delivering frames; [rc] is volatile so this thread sees controller swaps
    // made on the main thread.
    private val tap = VideoSink { frame ->
        renderer.onFrame(frame)
        rc?.videoFrame()
        chrome.frame()
    }

    init {
        // Must precede renderer.init, which reads [Rtc.egl].
        Rtc.init(activity)
        setBackgroundColor(Color.BLACK)
        renderer.init(Rtc.egl.eglBaseContext, null)
        // Fit, not fill: the whole frame stays visible.
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        renderer.setEnableHardwareScaler(true)

        // The chrome overlay fills the view; the renderer goes first in its
        // picture box, centred.
        addView(chrome, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        chrome.pictureBox.addView(renderer, 0, rendererParams())
    }

    // Property initialisers run in declaration order, so [tap], [renderer] and [chrome] already
    // exist when the session is built; 403 response bodies are passed to the app's refusal
    // tracker.
    private val session = VideoSession(
        transport = HttpWhepTransport(apiBase, bearer, hostHeader = hostHeader, forbidden = { body -> AppGraph.of(activity).refusals.seen(403, body) }),
        peers = { events ->
            WebRtcPeer(events, tap).also { peer = it }
        },
        io = io,
        main = main,
        onState = { state -> render(state) },
        onDelay = { figure, stats, why ->
            if (++ticks % DELAY_EVERY == 0) {
                // Only every [DELAY_EVERY]th sample gets here; the line goes through SafeLog, so
                // it is withheld whole if it carries a marker or secret.
                SafeLog.d(
                    "delay cloud_ms=${figure.cloudMs} camera_ms=${figure.cameraMs} why=$why" +
                        " jitter_ms=${stats.jitterBufferMs?.toLong()} decode_ms=${stats.decodeMs?.toLong()}" +
                        " frames=${stats.framesDecoded} decoder=${stats.decoder}",
                )
            }
        },
    )

    init {
        // Placed after [session] so the overlay shows the idle state before any [show].
        render(VideoState.Idle)
    }

    /** Shows and starts the stream for asset [id], labelled with [name]. */
    fun show(id: String, name: String = "") {
        assetId = id
        chrome.drone(id, name)
        start()
    }

    private fun start() {
        // Without a prior [show] there is nothing to play.
        val id = assetId ?: return
        // Nothing plays unless the view is attached, the activity is in front,
        // and [DisplayTarget] allows drawing on this view's display.
        if (!isAttachedToWindow || !inFront) return
        // With no display, -1 is passed to DisplayTarget; on refusal the session is left and the
        // overlay reports the wrong display.
        if (!DisplayTarget.mayDraw(display?.displayId ?: -1)) {
            session.leave()
            chrome.wrongDisplay()
            return
        }
        // Log the available network kinds before each play.
        (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.let { NetworkKinds.lines(it).forEach(SafeLog::d) }
        session.play(id)
        startControls(id)
        // Removing before posting keeps exactly one pending copy of each loop when [start] runs
        // again, as on retry or activity restart.
        handler.removeCallbacks(statsLoop)
        handler.postDelayed(statsLoop, STATS_MS)
        handler.removeCallbacks(chromeLoop)
        handler.postDelayed(chromeLoop, DroneChrome.TICK_MS)
    }

    /** "Retry" from the failure states; any other state ignores it. */
    private fun retry() {
        when (session.state) {
            VideoState.LinkLost, VideoState.CouldNotConnect, VideoState.Busy, VideoState.NoVideo -> start()
            else -> {}
        }
    }

    private fun stop() {
        // Loops are cancelled first so none fire after the session is left; clearing [peer] leaves
        // [statsLoop] nothing to query.
        handler.removeCallbacks(statsLoop)
        handler.removeCallbacks(chromeLoop)
        stopControls()
        session.leave()
        peer = null
    }

    /** A retry for the same asset keeps the running controller; otherwise
     * the old one is stopped first, so never two run at once. */
    private fun startControls(asset: String) {
        val make = controls ?: return
        if (rc != null && rcAsset == asset) return
        stopControls()
        rcAsset = asset
        // The link and profile callbacks are posted to the main thread before touching the
        // overlay, whatever thread calls them.
        rc = make(
            asset,
            { link -> handler.post { chrome.link(link) } },
            { profile -> handler.post { chrome.profile(profile) } },
        ).also { it.start() }
    }

    private fun stopControls() {
        val c = rc ?: return
        // Fields are cleared before c.stop, so [tap] no longer reaches the controller that is
        // shutting down.
        rc = null; rcAsset = null
        c.stop()
        chrome.link(LinkView(Phase.Stopped))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered here and unregistered on detach, so only an attached view reacts to activity
        // start/stop.
        activity.application.registerActivityLifecycleCallbacks(lifecycle)
        start()
    }

    override fun onDetachedFromWindow() {
        // [stop] runs before the renderer is released, so playback stops feeding frames first.
        stop()
        activity.application.unregisterActivityLifecycleCallbacks(lifecycle)
        renderer.release()
        super.onDetachedFromWindow()
    }

    private fun render(state: VideoState) {
        chrome.video(state)
        // State names go through SafeLog like any other line.
        SafeLog.d("state ${state.name}")
    }

    /** Chrome refresh every 250 ms while playing. */
    private val chromeLoop = object : Runnable {
        override fun run() {
            chrome.tick()
            handler.postDelayed(this, DroneChrome.TICK_MS)
        }
    }

    private val statsLoop = object : Runnable {
        // Reschedules itself every [STATS_MS] whether or not a peer exists; samples reach the
        // session only when a peer answers.
        override fun run() {
            // Stats arrive off the main thread; hand them to the session on the main thread.
            peer?.stats { s -> main.execute { session.tick(System.currentTimeMillis(), s) } }
            handler.postDelayed(this, STATS_MS)
        }
    }

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        // The callbacks fire for every activity of the app; only this view's own activity is acted
        // on.
        override fun onActivityStarted(a: Activity) { if (a === activity) { inFront = true; start() } }
        override fun onActivityStopped(a: Activity) { if (a === activity) { inFront = false; stop() } }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
    }

    companion object {
        const val STATS_MS = 1000L
        /** Delay samples are logged once per this many samples. */
        const val DELAY_EVERY = 5
        /**
         * One worker thread shared by every VideoScreen, so the session's background tasks run one
         * at a time across screens.
         */
        private val io: Executor = Executors.newSingleThreadExecutor()

        // Centred in the picture box at its own size.
        fun rendererParams() = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        )
    }
}
