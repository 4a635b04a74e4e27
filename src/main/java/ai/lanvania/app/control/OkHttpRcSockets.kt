/*
 * Opens one WebSocket per token through a shared OkHttp client and wraps it as an RcSocket. The
 * wrapper's listener passes only open and close events on to the caller's RcSocketEvents. Outbound
 * sends go through the wrapped socket, and every send and state query returns false until that
 * socket is assigned.
 */
package ai.lanvania.app.control

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The production [RcSockets]: OkHttp WebSockets. The token is carried in the `Sec-WebSocket-Protocol`
 * header and the deployment in the path; a `1008` close is reported via [RcSocketEvents.onClosed]'s
 * `policy` flag.
 */
class OkHttpRcSockets(private val wsBase: String) : RcSockets {
    override fun open(token: RcToken, events: RcSocketEvents): RcSocket {
        val sock = OkHttpRcSocket(events)
        val request = Request.Builder()
            .url("$wsBase/ws/${URLEncoder.encode(token.deployment, "UTF-8")}")
            .header("Sec-WebSocket-Protocol", "hover-mavlink, ${token.token}")
            .build()
        // ws is set only after newWebSocket returns, so a listener callback that arrives earlier
        // sees a wrapper whose send and idle return false.
        sock.ws = client.newWebSocket(request, sock.listener)
        return sock
    }

    private class OkHttpRcSocket(private val events: RcSocketEvents) : RcSocket {
        @Volatile
        var ws: WebSocket? = null

        // Reports open / close / failure only; inbound messages are ignored.
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = events.onOpen(this@OkHttpRcSocket)
            override fun onMessage(webSocket: WebSocket, text: String) = Unit
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the peer's close completes the handshake, and onClosed also reports,
                // so events.onClosed can fire twice for one socket.
                webSocket.close(1000, null)
                events.onClosed(this@OkHttpRcSocket, code == POLICY)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                events.onClosed(this@OkHttpRcSocket, code == POLICY)

            // Transport failures are never reported as a policy close.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                events.onClosed(this@OkHttpRcSocket, policy = false)
        }

        /**
         * queueSize counts the bytes still waiting to be sent, so idle means nothing is buffered.
         */
        override fun idle(): Boolean = ws?.let { it.queueSize() == 0L } ?: false
        override fun send(frame: ByteArray): Boolean = ws?.send(frame.toByteString()) ?: false
        override fun sendText(text: String): Boolean = ws?.send(text) ?: false
        override fun close() { ws?.close(1000, null) }
        /**
         * Unlike close, cancel drops queued messages and tears the connection down at once.
         */
        override fun cancel() { ws?.cancel() }
    }

    companion object {
        /** Shared client: 5s connect timeout, 2s WebSocket ping. */
        private val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .pingInterval(2, TimeUnit.SECONDS)
            .build()

        /**
         * Close code 1008 is the RFC 6455 policy-violation code.
         */
        const val POLICY = 1008
    }
}
