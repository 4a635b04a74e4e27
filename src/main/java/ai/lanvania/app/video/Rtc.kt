/*
 * Sets up the process-wide WebRTC state once: it initialises the native library against the
 * application context, silences WebRTC logging, creates one shared EGL context and builds a
 * peer-connection factory. That factory decodes through the EGL context and encodes in software.
 * [egl] and [factory] are lateinit, so reading them before [init] throws.
 */
package ai.lanvania.app.video

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.PeerConnectionFactory
import org.webrtc.SoftwareVideoEncoderFactory

/**
 * One-time WebRTC setup: native init, the shared EGL context, and the
 * peer-connection factory. Idempotent — call [init] from the first screen that
 * needs video.
 */
object Rtc {

    /** Shared GL context for the renderers and the video decoders. */
    lateinit var egl: EglBase
        private set

    lateinit var factory: PeerConnectionFactory
        private set

    /**
     * Set only after every step succeeds, so an exception part way leaves it false and the next
     * call starts over.
     */
    private var ready = false

    /** Factory options, with WebRTC's own network monitor turned off. */
    fun factoryOptions() = PeerConnectionFactory.Options().apply {
        disableNetworkMonitor = true
    }

    /**
     * Synchronized, so two screens calling at once cannot both pass the check and initialise
     * twice.
     */
    @Synchronized
    fun init(context: Context) {
        if (ready) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions(),
        )
        // Silence WebRTC's own logging.
        Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE)
        egl = EglBase.create()
        factory = PeerConnectionFactory.builder()
            .setOptions(factoryOptions())
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .setVideoEncoderFactory(SoftwareVideoEncoderFactory())
            .createPeerConnectionFactory()
        ready = true
    }
}
