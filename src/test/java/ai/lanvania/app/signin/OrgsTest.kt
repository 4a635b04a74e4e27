/*
 * Orgs' list parsing and the switch confirmed by at most two session refreshes, failing or pending
 * otherwise.
 */
package ai.lanvania.app.signin

import ai.lanvania.app.net.Reply
import ai.lanvania.app.session.Authed
import ai.lanvania.app.session.CountryRefusals
import ai.lanvania.app.session.FakeTransport
import ai.lanvania.app.session.MemStore
import ai.lanvania.app.session.Refresher
import ai.lanvania.app.session.session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class OrgsTest {
    /**
     * The stored session starts in org o1, so a refresh that still names o1 means the switch has
     * not taken effect yet.
     */
    private val store = MemStore(session("r0", org = "o1"))
    /**
     * The list and switch replies are plain fields, so each test can swap them between calls; by
     * default the list is a 200 with an empty body and the switch is a 204.
     */
    private var list = Reply(200, "")
    private var switch = Reply(204, "")
    /** The org each refresh names, in turn; null answers 503. */
    private val refreshes = ArrayDeque<String?>()
    private var onSwitch = {}
    /**
     * Requests are routed by URL: the org list, anything ending in /switch, and everything else
     * treated as a refresh. A refresh pops the next queued org and answers 200 with a session in
     * that org, or 503 for a queued null; `removeFirst` throws if nothing is queued. The session's
     * first argument is "r" plus the queue size left after popping, so queuing o1 then o2 yields
     * r1 then r0.
     */
    private val t = FakeTransport { url, _ ->
        when {
            url == "/api/orgs" -> list
            // The hook runs after the switch reply is picked, so a test can change the store
            // between the switch call and the refresh that follows it.
            url.endsWith("/switch") -> switch.also { onSwitch() }
            else -> refreshes.removeFirst()?.let { Reply(200, session("r${refreshes.size}", it).toJson()) } ?: Reply(503, "")
        }
    }
    private val refresher = Refresher("", t, store)
    /**
     * Orgs and Authed share one refresher and one store, so a refresh made while confirming a
     * switch updates the same session that Orgs reads.
     */
    private val orgs = Orgs(Authed("", t, store, refresher, CountryRefusals()), refresher, store)

    /**
     * A 500 gives null even with a valid body. A 200 without an "orgs" key gives an empty list. An
     * entry without an id makes the whole list null rather than skipping that entry.
     */
    @Test fun listFailsOnAnyUnreadableAnswerButNotOnAMissingArray() {
        list = Reply(500, """{"orgs":[]}""")
        assertNull(orgs.list())
        list = Reply(200, "{}")
        assertEquals(emptyList<Org>(), orgs.list())
        list = Reply(200, """{"orgs":[{"id":"o1","name":"A"},{"name":"B"}]}""")
        assertNull(orgs.list())
    }

    /**
     * Queues one refresh answer per argument, then switches to o2.
     */
    private fun switch(vararg orgsOnRefresh: String?): Switched {
        refreshes.addAll(orgsOnRefresh)
        return orgs.switchTo(Org("o2", "Two"))
    }

    /**
     * The queue carries over between calls, so the final emptiness check shows each switch
     * consumed exactly its own answers. "o2" confirms on the first refresh, o1 then o2 confirms on
     * the second, two o1s fail, and a 503 leaves it pending.
     */
    @Test fun switchIsConfirmedByAtMostTwoRefreshes() {
        assertSame(Switched.Done, switch("o2"))
        assertSame(Switched.Done, switch("o1", "o2"))
        assertSame(Switched.Failed, switch("o1", "o1"))
        assertSame(Switched.Pending, switch(null))
        assertTrue(refreshes.isEmpty())
    }

    /**
     * An id containing a path step fails before any request is sent. A 404 fails. When the session
     * is cleared right after the switch request, the result is pending; no refresh answers are
     * queued for these calls.
     */
    @Test fun switchFailsOrWaitsWithoutConfirmation() {
        assertSame(Switched.Failed, orgs.switchTo(Org("o2/../x", "")))
        assertTrue(t.sent.isEmpty())
        switch = Reply(404, "")
        assertSame(Switched.Failed, switch())
        switch = Reply(200, "")
        onSwitch = { store.session = null }
        assertSame(Switched.Pending, switch())
    }
}
