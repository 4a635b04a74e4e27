/*
 * Exchange's outcomes the sign-in job test can't reach through the stand-in backend: the saved
 * session, a bad 200 body, an unrecognised 403, a 400, and the save retried after clearing.
 */
package ai.lanvania.app.signin

import ai.lanvania.app.net.Reply
import ai.lanvania.app.session.FakeTransport
import ai.lanvania.app.session.MemStore
import ai.lanvania.app.session.session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ExchangeTest {
    private val store = MemStore()

    private fun redeem(answer: () -> Reply) = Exchange("", FakeTransport { _, _ -> answer() }, store).redeem("c0de")

    @Test fun eachStatusMapsToItsOutcome() {
        assertSame(SignIn.Done, redeem { Reply(200, session().toJson()) })
        assertEquals(session(), store.session)
        assertSame(SignIn.Failed, redeem { Reply(200, "{}") })
        assertSame(SignIn.WrongCode, redeem { Reply(400, "") })
        assertSame(SignIn.Failed, redeem { Reply(403, """{"error":"forbidden"}""") })
    }

    @Test fun aFailedSaveIsRetriedOnceAfterClearing() {
        store.failSaves = 1
        assertSame(SignIn.Done, redeem { Reply(200, session().toJson()) })
        store.failSaves = 2
        store.session = null
        assertSame(SignIn.Failed, redeem { Reply(200, session().toJson()) })
    }
}
