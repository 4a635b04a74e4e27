/*
 * Refresher's rotation: one request for callers sharing a stale session, what each reply and the
 * store make of the session, and sign-out clearing either way.
 */
package ai.lanvania.app.session

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

class RefresherTest {
    private val s1 = session("r1")
    private val s2 = session("r2")

    @Test fun callersHoldingTheSameStaleSessionCauseOneRotation() {
        lateinit var refresher: Refresher
        var second: Thread? = null
        var late: Refreshed? = null
        // The fake transport answers every request with s2, only after the second caller has been
        // let in.
        val transport = FakeTransport { _, _ ->
            // The first request lets a second caller in and answers once it waits on the lock.
            if (second == null) {
                // The 10 s bound stops a hang if the thread never blocks. BLOCKED means waiting on
                // a monitor, so this relies on refresh taking a lock.
                val other = thread { late = refresher.refresh(s1) }.also { second = it }
                val end = System.nanoTime() + 10_000_000_000
                while (other.state != Thread.State.BLOCKED && System.nanoTime() < end) Thread.sleep(5)
            }
            Reply(200, s2.toJson())
        }
        refresher = Refresher("", transport, MemStore(s1))
        // Both callers get Ok(s2), and only one POST is sent. The second caller, arriving with the
        // stale s1, is given s2 without a request of its own.
        assertEquals(Refreshed.Ok(s2), refresher.refresh(s1))
        second!!.join(10_000)
        assertEquals(Refreshed.Ok(s2), late)
        assertEquals(listOf("POST /cli/token/refresh"), transport.sent)
    }

    /** What [Refresher.refresh] of s1 reports, and what the store holds afterwards. */
    private fun refresh(store: MemStore = MemStore(s1), refusals: CountryRefusals = CountryRefusals(), reply: () -> Reply) =
        Refresher("", FakeTransport { _, _ -> reply() }, store, refusals).refresh(s1) to store.session

    @Test fun eachReplyEitherRenewsEndsOrKeepsTheSession() {
        // A 200 with a full session gives Ok and stores it. A 200 without a refresh token, or a
        // 401, gives Ended and clears the store. NoNetwork gives Unavailable and keeps s1.
        assertEquals(Refreshed.Ok(s2) to s2, refresh { Reply(200, s2.toJson()) })
        assertEquals(Refreshed.Ended to null, refresh { Reply(200, """{"access_token":"a"}""") })
        assertEquals(Refreshed.Ended to null, refresh { Reply(401, "") })
        assertEquals(Refreshed.Unavailable to s1, refresh { throw NoNetwork() })
        val refusals = CountryRefusals()
        var refused: CountryRefusal? = null
        refusals.onRefused = { refused = it }
        // A 403 country refusal keeps s1 and reports Unavailable. The refusal names a country, so
        // it is not unknown.
        assertEquals(Refreshed.Unavailable to s1, refresh(refusals = refusals) { Reply(403, """{"error":"country_refused","country":"XX"}""") })
        assertFalse(refused!!.unknown)
    }

    @Test fun theStoreDecidesBeforeAndAfterTheServer() {
        // An empty store gives Ended and an unreadable one gives Unavailable, both before any
        // request. A failed save after a 200 gives Ended and leaves the store empty.
        assertEquals(Refreshed.Ended to null, refresh(MemStore()) { error("no request expected") })
        assertEquals(Refreshed.Unavailable to s1, refresh(MemStore(s1).apply { unreadable = true }) { error("no request expected") })
        assertEquals(Refreshed.Ended to null, refresh(MemStore(s1).apply { failSaves = 1 }) { Reply(200, s2.toJson()) })
    }

    @Test fun signOutClearsWhetherOrNotTheServerConfirms() {
        // signOut clears the store either way. It returns true for a 204 and false when the
        // network fails.
        val store = MemStore(s1)
        assertTrue(Refresher("", FakeTransport { _, _ -> Reply(204, "") }, store).signOut())
        assertNull(store.session)
        store.session = s1
        assertFalse(Refresher("", FakeTransport { _, _ -> throw NoNetwork() }, store).signOut())
        assertNull(store.session)
    }
}
