/*
 * Sends one request under the stored session's access token. A 401 refreshes the session once
 * through the Refresher and sends again with the renewed token. A 403 is shown to the country
 * refusals and still returned as the reply.
 */
package ai.lanvania.app.session

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Reply
import ai.lanvania.app.net.Transport

/**
 * The one authenticated call (drone list, orgs, org switch). See [Called] for what it reports.
 */
class Authed(
    private val base: String,
    private val transport: Transport,
    private val store: SessionStore,
    private val refresher: Refresher,
    private val refusals: CountryRefusals,
) {
    fun call(method: String, path: String): Called {
        // read, not current: an unreadable store must not look like a signed-out one.
        val session = when (val read = store.read()) {
            is Read.Present -> read.session
            Read.Absent -> return Called.SignedOut
            Read.Unavailable -> return Called.Unavailable
        }
        val first = send(method, path, session.accessToken) ?: return Called.Unavailable
        if (first.code != 401) return answered(first)
        // Refreshed once only; a second 401 comes back as the answer.
        return when (val renewed = refresher.refresh(session)) {
            is Refreshed.Ok ->
                send(method, path, renewed.session.accessToken)?.let { answered(it) } ?: Called.Unavailable
            Refreshed.Ended -> Called.SignedOut
            Refreshed.Unavailable -> Called.Unavailable
        }
    }

    /** The reply, or null when no answer came back. */
    private fun send(method: String, path: String, token: String): Reply? = try {
        transport.send(method, base + path, null, token)
    } catch (_: NoNetwork) {
        null
    }

    private fun answered(reply: Reply): Called {
        if (reply.code == 403) refusals.seen(reply.code, reply.body)
        return Called.Answered(reply)
    }
}
