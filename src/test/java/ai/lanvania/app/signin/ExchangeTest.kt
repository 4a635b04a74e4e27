package ai.lanvania.app.signin

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Reply
import ai.lanvania.app.session.FakeTransport
import ai.lanvania.app.session.MemStore
import ai.lanvania.app.session.session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ExchangeTest {
    private val store = MemStore()
    private lateinit var t: FakeTransport

    private fun redeem(code: String = "c0de", answer: () -> Reply): SignIn {
        t = FakeTransport { _, _ -> answer() }
        return Exchange("", t, store).redeem(code)
    }

    @Test fun aCodeOutsideItsBoundsIsNeverSent() {
        assertSame(SignIn.WrongCode, redeem(" \n") { error("no request expected") })
        assertSame(SignIn.WrongCode, redeem("x".repeat(129)) { error("no request expected") })
        assertTrue(t.sent.isEmpty())
    }

    @Test fun eachStatusMapsToItsOutcome() {
        assertSame(SignIn.Done, redeem { Reply(200, session().toJson()) })
        assertEquals(session(), store.session)
        assertSame(SignIn.Failed, redeem { Reply(200, "{}") })
        for (code in listOf(400, 404, 410)) assertSame(SignIn.WrongCode, redeem { Reply(code, "") })
        assertEquals(SignIn.Refused(false), redeem { Reply(403, """{"error":"country_refused","country":"XX"}""") })
        assertEquals(SignIn.Refused(true), redeem { Reply(403, """{"error":"country_refused","country":""}""") })
        assertSame(SignIn.Failed, redeem { Reply(403, """{"error":"forbidden"}""") })
        assertSame(SignIn.NoNetwork, redeem { throw NoNetwork() })
        assertEquals(listOf("POST /cli/token/exchange-paste"), t.sent)
    }

    @Test fun aFailedSaveIsRetriedOnceAfterClearing() {
        store.failSaves = 1
        assertSame(SignIn.Done, redeem { Reply(200, session().toJson()) })
        store.failSaves = 2
        store.session = null
        assertSame(SignIn.Failed, redeem { Reply(200, session().toJson()) })
    }
}
