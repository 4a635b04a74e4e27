package ai.lanvania.app.control

import java.io.Closeable

/**
 * Source of the live `control.read` event stream.
 */
internal fun interface ControlSource {
    /**
     * Open the stream. [onRead] fires once per `control.read` response; [onEnd]
     * fires when the stream ends. The returned handle stops it.
     */
    fun open(onRead: (ControlRead) -> Unit, onEnd: () -> Unit): Closeable
}
