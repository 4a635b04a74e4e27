/*
 * VideoBearer's expiry formats and its refresh within the margin, giving nothing when that fails.
 */
package ai.lanvania.app.session

import ai.lanvania.app.net.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VideoBearerTest {
    @Test fun expiryIsEpochSecondsOrAWholeRfc3339Stamp() {
        // Plain epoch seconds and a whole RFC 3339 stamp both read as 1000. Free text, or a stamp
        // followed by more text, gives null.
        assertEquals(1000L, VideoBearer.expiresAtS("1000"))
        assertEquals(1000L, VideoBearer.expiresAtS("1970-01-01T00:16:40Z"))
        assertNull(VideoBearer.expiresAtS("soon"))
        assertNull(VideoBearer.expiresAtS("1970-01-01T00:16:40Z later"))
    }

    @Test fun refreshesOnlyWithinTheMarginAndGivesNothingWhenThatFails() {
        val stale = session("r1", expires = "1000")
        val renewed = session("r2")
        var code = 200
        val store = MemStore(stale)
        val seen = mutableListOf<String>()
        // Each call builds a VideoBearer with the clock fixed at now and invokes it once. seen
        // records every token handed out.
        fun bearer(now: Long) = VideoBearer(
            store, Refresher("", FakeTransport { _, _ -> Reply(code, renewed.toJson()) }, store), { now }, { seen += it },
        )()
        // At 1000 − MARGIN_S the stale token is still used, and one second later it is refreshed.
        assertEquals(stale.accessToken, bearer(1000 - VideoBearer.MARGIN_S))
        assertEquals(renewed.accessToken, bearer(1001 - VideoBearer.MARGIN_S))
        store.session = stale
        code = 401
        // A 401 refresh gives null and adds nothing to seen.
        assertNull(bearer(1001 - VideoBearer.MARGIN_S))
        assertEquals(listOf(stale.accessToken, renewed.accessToken), seen)
    }
}
