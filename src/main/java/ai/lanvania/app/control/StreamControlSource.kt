/*
 * Opens the asset's server-sent event stream on a daemon thread, gathers data lines into events
 * and passes each parsed event to onRead. open returns the StopFlag as the handle. The reader
 * thread and the flag share set and conn, so close both ends the read loop and disconnects any
 * connection it finds. onEnd fires only when the watch ends without a close.
 */
package ai.lanvania.app.control

import java.io.Closeable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the asset's `connection-stream` server-sent events on a daemon
 * thread and reports each complete data event as a [ControlRead]. Closing the
 * returned handle stops the watch and disconnects off the caller's thread.
 */
internal class StreamControlSource(
    private val base: String,
    private val bearer: () -> String?,
    private val assetId: String,
    private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val offCaller: (Runnable) -> Unit = { task ->
        Thread(task, "lanvania-control-close").apply { isDaemon = true }.start()
    },
) : ControlSource {
    companion object {
        /** Read timeout on the stream; a read blocked longer ends the watch. */
        const val READ_TIMEOUT_MS = 10_000
    }

    override fun open(onRead: (ControlRead) -> Unit, onEnd: () -> Unit): Closeable {
        val flag = StopFlag(offCaller)
        val reader = Thread({
            run(flag, onRead)
            if (!flag.set) onEnd() // ended on its own; a stop is not reported
        }, "lanvania-control-watch")
        reader.isDaemon = true
        reader.start()
        return flag
    }

    private class StopFlag(private val offCaller: (Runnable) -> Unit) : Closeable {
        @Volatile var set = false
        @Volatile var conn: HttpURLConnection? = null
        private val closed = AtomicBoolean(false)

        override fun close() {
            // The compare-and-set makes close idempotent: only the first call sets the flag and
            // schedules a disconnect.
            if (!closed.compareAndSet(false, true)) return
            set = true
            // Disconnect off the calling thread.
            val c = conn ?: return
            offCaller(Runnable { c.disconnect() })
        }
    }

    private fun run(stop: StopFlag, onRead: (ControlRead) -> Unit) {
        val tok = bearer() ?: return
        val path = "/api/assets/${URLEncoder.encode(assetId, "UTF-8")}/connection-stream"
        val c = try {
            connect(URL(base + path))
        } catch (_: IOException) {
            return // could not open: the watch ends
        }
        // The connection is published before the set check. With both fields volatile, a racing
        // close either sees it and disconnects it, or the check sees set and returns.
        stop.conn = c
        try {
            if (stop.set) return // closed before the connection was registered
            c.connectTimeout = 15_000
            c.readTimeout = READ_TIMEOUT_MS
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "text/event-stream")
            c.setRequestProperty("Authorization", "Bearer $tok")
            // Reading responseCode sends the request. A redirect or any error status ends the
            // watch, and a timeout here throws into the catch.
            if (c.responseCode != 200) return // anything but 200 ends the watch
            c.inputStream.bufferedReader().use { reader ->
                val data = StringBuilder()
                while (!stop.set) {
                    // A read timeout surfaces as an IOException from readLine,
                    // so it falls through to the catch and disconnects.
                    val line = reader.readLine() ?: break // the stream ended on its own
                    when {
                        // Several data lines in one event are joined without a separator, so
                        // "data: a" then "data:b" give "ab". Event, id and comment lines are
                        // ignored.
                        line.startsWith("data:") -> data.append(line.removePrefix("data:").trimStart())
                        // A blank line closes the event, and blank lines with nothing buffered are
                        // skipped. An event still buffered when the loop exits is dropped.
                        line.isEmpty() && data.isNotEmpty() -> {
                            onRead(ControlRead.parse(data.toString()))
                            data.setLength(0)
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Any failure ends the watch.
        } finally {
            // This runs on every exit after the connection is made, including the early returns,
            // even when a close has already scheduled its own disconnect.
            c.disconnect()
        }
    }
}
