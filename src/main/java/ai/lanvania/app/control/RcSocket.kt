/*
 * Sends frames or text on one board channel, closes it gracefully or by cancel, and reports
 * whether its queue is empty.
 */
package ai.lanvania.app.control

/** One channel to the board. Frames are opaque bytes. */
interface RcSocket {
    /** @return false when the socket is not open or the message was refused. */
    fun send(frame: ByteArray): Boolean
    /**
     * RcLink sends reauth messages here and treats false as a lost link.
     */
    fun sendText(text: String): Boolean

    fun close()

    /** Close without the graceful handshake; used when the socket has stalled. */
    fun cancel()

    /** True when nothing is left queued for sending. */
    fun idle(): Boolean
}
