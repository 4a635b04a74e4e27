package ai.lanvania.app.video

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The production [WhepTransport]: one plain [HttpURLConnection] POST of `application/sdp` to
 * `/api/assets/{id}/live/whep` and a `DELETE` of the answered resource on teardown. The bearer comes
 * from [bearer] (read live, never logged or put in a URL) and the server base is injected by the caller.
 */
class HttpWhepTransport(
    private val apiBase: String,
    private val bearer: () -> String?,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    /** Clock for the round-trip sample, injectable so the delay math can be tested with no
     *  live network. */
    private val nowMs: () -> Long = System::currentTimeMillis,
    /**
     * The `Host:` header to send (e.g. `A.B.C.D:PORT` connects that must present the server's
     * hostname), or null to send the URL's own host.
     */
    private val hostHeader: String? = null,
    /**
     * Called on a 403 with its error body ("" when there is none). The offer still maps to
     * [OfferResult.NotAllowed].
     */
    private val forbidden: (body: String) -> Unit = {},
) : WhepTransport {

    override fun offer(assetId: String, sdp: String): OfferResult {
        val token = bearer()?.takeIf { it.isNotEmpty() } ?: return OfferResult.NotAllowed
        val path = offerPath(assetId)
        val conn = try {
            open(URL("$apiBase$path"))
        } catch (e: IOException) {
            SafeLog.d("offer failed ${e.javaClass.simpleName}")
            return OfferResult.CouldNotConnect
        }
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.instanceFollowRedirects = false
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Content-Type", "application/sdp")
            conn.setRequestProperty("Authorization", "Bearer $token")
            hostHeader?.let { conn.setRequestProperty("Host", it) }
            val t0 = nowMs()   // the POST leaves
            conn.outputStream.use { it.write(sdp.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode   // POST reaches the server; this is just its answer
            SafeLog.d("offer status $code")
            when (code) {
                200, 201 -> {
                    // The answer is only accepted when its Location is this offer's own resource;
                    // anything else is treated as a dead rung without deleting anything.
                    val answer = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    val t1 = nowMs()   // the 2xx answer has fully arrived
                    val locationHeader = conn.getHeaderField("Location")
                    if (locationHeader == null || !isOwnResource(locationHeader, path)) {
                        OfferResult.CouldNotConnect
                    } else {
                        // Round-trip sample from the two local instants and the response headers.
                        val clock = Delay.sample({ name -> conn.getHeaderField(name) }, t0, t1)
                        OfferResult.Answered(answer, locationHeader, clock)
                    }
                }
                401 -> OfferResult.NotAllowed   // auth (token gone/expired)
                403 -> { forbidden(conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()); OfferResult.NotAllowed }   // hand the error body to the caller
                404 -> OfferResult.NotAllowed   // asset gone
                429 -> OfferResult.Busy(retryAfterSeconds = conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull())   // rate limited; honour Retry-After
                503 -> OfferResult.Busy(retryAfterSeconds = conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull())   // unavailable; honour Retry-After
                else -> OfferResult.CouldNotConnect   // other gateway/server outage → try next rung
            }
        } catch (e: IOException) {
            SafeLog.d("offer failed ${e.javaClass.simpleName}")
            OfferResult.CouldNotConnect
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Tear down the server-side viewer session for the answered [resource]. Tolerant: any failure is
     * swallowed. CLAMPED: a [resource] the server returned in its (untrusted) `Location` header is
     * dialed ONLY when it is an asset's own whep resource — `/api/assets/<enc>/live/whep/...` — never an
     * arbitrary absolute URL, so a hostile or mis-set Location can't redirect this bearer-authenticated
     * cleanup to another host/path.
     */
    override fun end(resource: String) {
        val token = bearer()?.takeIf { it.isNotEmpty() } ?: return
        if (!resource.startsWith("/api/assets/") || !resource.contains("/live/whep/")) return
        try {
            val conn = open(URL("$apiBase$resource"))
            try {
                conn.requestMethod = "DELETE"
                conn.instanceFollowRedirects = false
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Authorization", "Bearer $token")
                hostHeader?.let { conn.setRequestProperty("Host", it) }
                conn.responseCode   // fire the DELETE; drain nothing
            } finally {
                conn.disconnect()
            }
        } catch (_: IOException) {
            // best-effort
        }
    }

    companion object {
        /** Connect and read timeout for each request. */
        const val TIMEOUT_MS = 10_000

        /** The offer path for [assetId], URL-encoded with spaces as `%20`. */
        fun offerPath(assetId: String): String {
            val encoded = URLEncoder.encode(assetId, "UTF-8").replace("+", "%20")
            return "/api/assets/$encoded/live/whep"
        }

        /**
         * True when [resource] is the own whep resource the server returned for [offerPath] — i.e.
         * `<offerPath>/<sessionId>` where `<sessionId>` is a flat run of safe token chars (`[A-Za-z0-9._-]+`).
         * Excluding `/`, `?`, `#`, `%` keeps the path flat so a hostile `Location` can't carry a
         * query/fragment/traversal to chase the bearer. `false` → the hop is a dead rung → advance.
         */
        fun isOwnResource(resource: String, offerPath: String): Boolean {
            val prefix = "$offerPath/"
            if (!resource.startsWith(prefix)) return false
            val tail = resource.substring(offerPath.length + 1)
            return tail.isNotEmpty() && tail.all {
                it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '.' || it == '-' || it == '_'
            }
        }
    }
}
