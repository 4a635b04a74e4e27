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
    private val s2 = session("r2")
    private val refusals = CountryRefusals()

    private lateinit var t: FakeTransport

    private fun call(store: MemStore, answer: (String, String?) -> Reply): Called {
        t = FakeTransport(answer)
        return Authed("", t, store, Refresher("", t, store), refusals).call("GET", "/x")
    }

    @Test fun withoutAReadableSessionOrAnAnswerTheCallSaysSo() {
        val none: (String, String?) -> Reply = { _, _ -> error("no request expected") }
        assertSame(Called.SignedOut, call(MemStore(), none))
        assertSame(Called.Unavailable, call(MemStore(s1).apply { unreadable = true }, none))
        assertSame(Called.Unavailable, call(MemStore(s1)) { _, _ -> throw NoNetwork() })
    }

    @Test fun a401RefreshesOnceAndResendsWithTheRenewedToken() {
        val called = call(MemStore(s1)) { url, bearer ->
            when {
                url == "/cli/token/refresh" -> Reply(200, s2.toJson())
                bearer == s2.accessToken -> Reply(200, "ok")
                else -> Reply(401, "")
            }
        }
        assertEquals(Called.Answered(Reply(200, "ok")), called)
        assertEquals(listOf("GET /x", "POST /cli/token/refresh", "GET /x"), t.sent)
    }

    @Test fun aRefusedRefreshSignsOutAndA403IsShownToTheRefusals() {
        val store = MemStore(s1)
        assertSame(Called.SignedOut, call(store) { _, _ -> Reply(401, "") })
        assertNull(store.session)
        var refused: CountryRefusal? = null
        refusals.onRefused = { refused = it }
        val body = """{"error":"country_refused"}"""
        assertEquals(Called.Answered(Reply(403, body)), call(MemStore(s1)) { _, _ -> Reply(403, body) })
        assertTrue(refused!!.unknown)
    }
}
