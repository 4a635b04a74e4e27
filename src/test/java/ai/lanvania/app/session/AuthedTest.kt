/*
 * Authed's calls with no readable session or no answer, a refused refresh that signs out, and a
 * 403 handed to the country refusals.
 */
package ai.lanvania.app.session

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthedTest {
    private val s1 = session("r1")
    /**
     * Shared by both tests, so the onRefused hook set in the second sees the 403 that Authed
     * passes on.
     */
    private val refusals = CountryRefusals()

    /**
     * Builds Authed and its Refresher over one transport and one store, then issues GET /x.
     */
    private fun call(store: MemStore, answer: (String, String?) -> Reply): Called {
        val t = FakeTransport(answer)
        return Authed("", t, store, Refresher("", t, store), refusals).call("GET", "/x")
    }

    @Test fun withoutAReadableSessionOrAnAnswerTheCallSaysSo() {
        val none: (String, String?) -> Reply = { _, _ -> error("no request expected") }
        // No session gives SignedOut and an unreadable store gives Unavailable, both without a
        // request. A network failure also gives Unavailable.
        assertSame(Called.SignedOut, call(MemStore(), none))
        assertSame(Called.Unavailable, call(MemStore(s1).apply { unreadable = true }, none))
        assertSame(Called.Unavailable, call(MemStore(s1)) { _, _ -> throw NoNetwork() })
    }

    @Test fun aRefusedRefreshSignsOutAndA403IsShownToTheRefusals() {
        val store = MemStore(s1)
        // A 401 on the call and on the refresh gives SignedOut and clears the store.
        assertSame(Called.SignedOut, call(store) { _, _ -> Reply(401, "") })
        assertNull(store.session)
        var refused: CountryRefusal? = null
        refusals.onRefused = { refused = it }
        val body = """{"error":"country_refused"}"""
        // The 403 comes back as Answered and reaches the refusals. With no country in the body,
        // the refusal is unknown.
        assertEquals(Called.Answered(Reply(403, body)), call(MemStore(s1)) { _, _ -> Reply(403, body) })
        assertTrue(refused!!.unknown)
    }
}
