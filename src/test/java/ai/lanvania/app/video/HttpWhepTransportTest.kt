/*
 * HttpWhepTransport's answers against a MockWebServer on 127.0.0.1, its guarded DELETE and
 * isOwnResource. Robolectric, since the transport logs through android.util.Log.
 */
package ai.lanvania.app.video

import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpWhepTransportTest {
    /**
     * Bound to loopback; port 0 lets the system pick a free port.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Collects each body passed to the transport's `forbidden` callback.
     */
    private val forbidden = mutableListOf<String>()
    /**
     * The resource path for asset "a b", with the space percent-encoded, under that asset's offer
     * path.
     */
    private val own = "/api/assets/a%20b/live/whep/s-1"

    @After fun stop() = server.shutdown()

    /**
     * The clock returns 1000 and then 1100, so each transport times exactly one offer as 100 ms
     * end to end.
     */
    private fun whep(bearer: String? = "tok"): HttpWhepTransport {
        val clock = ArrayDeque(listOf(1000L, 1100L))
        return HttpWhepTransport("http://127.0.0.1:${server.port}", { bearer }, nowMs = clock::removeFirst, forbidden = { forbidden += it })
    }

    private fun offer(response: MockResponse): OfferResult {
        server.enqueue(response)
        return whep().offer("a b", "offer")
    }

    @Test fun answers() {
        val answered = offer(
            MockResponse().setResponseCode(201).setBody("answer").setHeader("Location", own)
                .setHeader("X-Lanvania-Server-Time", "2000000000").setHeader("X-Lanvania-Proxy-Hold-Ms", "40")
                .setHeader("X-Lanvania-Stamp", "arrival"),
        )
        // With a 40 ms proxy hold, the round trip is 100 − 40 = 60. The server time 2000000000
        // counts as 2000, and 2000 − (1100 − 60/2) = 930.
        assertEquals(OfferResult.Answered("answer", own, ClockSample(930.0, 60.0, true, null)), answered)
        val req = server.takeRequest()
        // The path keeps the %20 encoding, and the SDP is posted with the bearer token.
        assertEquals(listOf("POST", "/api/assets/a%20b/live/whep", "Bearer tok", "application/sdp", "offer"),
            listOf(req.method, req.path, req.getHeader("Authorization"), req.getHeader("Content-Type"), req.body.readUtf8()))
        // A Location header pointing at another asset is not accepted as an answer.
        val foreign = MockResponse().setResponseCode(201).setBody("answer").setHeader("Location", "/api/assets/x/live/whep/s-1")
        assertEquals(OfferResult.CouldNotConnect, offer(foreign))
        // Both 401 and 403 give NotAllowed, yet only one "geo" body reaches `forbidden`.
        for (code in listOf(401, 403)) assertEquals(OfferResult.NotAllowed, offer(MockResponse().setResponseCode(code).setBody("geo")))
        assertEquals(listOf("geo"), forbidden)
        // Retry-After is trimmed before it is parsed. A 503 without the header gives Busy with no
        // delay, and a 500 gives CouldNotConnect.
        assertEquals(OfferResult.Busy(7), offer(MockResponse().setResponseCode(429).setHeader("Retry-After", " 7 ")))
        assertEquals(OfferResult.Busy(null), offer(MockResponse().setResponseCode(503)))
        assertEquals(OfferResult.CouldNotConnect, offer(MockResponse().setResponseCode(500)))
        // Neither the missing-token offer nor ending another asset's resource may reach the
        // server, so the request count stays the same.
        val sent = server.requestCount
        assertEquals(OfferResult.NotAllowed, whep(null).offer("a", "offer"))
        whep().end("http://127.0.0.1:${server.port}/api/assets/a/live/whep/s")
        assertEquals(sent, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(204))
        whep().end(own)
        // Earlier requests are still queued on the server, so they are skipped until the DELETE.
        val delete = generateSequence { server.takeRequest() }.first { it.method == "DELETE" }
        assertEquals(listOf("DELETE", own, "Bearer tok"), listOf(delete.method, delete.path, delete.getHeader("Authorization")))
        // Once the server is down, the connection error maps to CouldNotConnect.
        server.shutdown()
        assertEquals(OfferResult.CouldNotConnect, whep().offer("a b", "offer"))
    }

    @Test fun ownResource() {
        val path = HttpWhepTransport.offerPath("a b")
        // A final segment of letters, digits, '.', '_' and '-' is accepted. An empty segment, a
        // path step or another asset's path are all rejected.
        assertTrue(HttpWhepTransport.isOwnResource("$path/Ab0._-", path))
        for (r in listOf("$path/", "$path/../s", "/api/assets/x/live/whep/s"))
            assertFalse(r, HttpWhepTransport.isOwnResource(r, path))
    }
}
