/*
 * Renews the stored session by posting its refresh token to the auth server and maps the reply
 * onto Refreshed. It signs out by notifying the server and then clearing the store. Both run under
 * one lock, so a refresh and a sign-out never overlap, and a refresh always starts from the
 * session the store currently holds. A 200 reply is parsed and saved before it is returned, a 401
 * clears the store, and other codes go to the refusals recorder.
 */
package ai.lanvania.app.session

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Transport
import org.json.JSONObject

/** Renews a session against the auth server, and records the refusals it
 *  sees — see [CountryRefusals]. */
public class Refresher(
    private val base: String,
    private val transport: Transport,
    private val store: SessionStore,
    private val refusals: CountryRefusals = CountryRefusals(),
) {
    // One lock for the whole exchange, network included, so that callers
    // holding the same expired session cause ONE rotation rather than racing a
    // single-use token.
    private val lock = Any()

    public fun refresh(stale: Session): Refreshed = synchronized(lock) {
        // Work from the STORE's current session, never the caller's. By the time
        // we hold the lock a sibling may have already rotated. When the store's
        // session differs from the stale one we were handed, the caller is late:
        // skip the network and hand back the winner.
        when (val read = store.read()) {
            is Read.Present -> {
                val current = read.session
                // Example: two callers hold token R1. The first rotates it to R2 and saves. The
                // second then reads R2, sees that it differs from R1, and returns the saved
                // session without sending a request.
                if (current.refreshToken != stale.refreshToken) return Refreshed.Ok(current)

                val body = JSONObject().put("refresh_token", current.refreshToken).toString()
                val reply =
                    try {
                        transport.send("POST", "$base/cli/token/refresh", body, null)
                    } catch (_: NoNetwork) {
                        return Refreshed.Unavailable // never reached the server — the token is untouched
                    }
                return when (reply.code) {
                    200 -> {
                        // The body goes through the same fromJson used for the stored file, so a
                        // 200 that lacks either token counts as Ended and clears the store.
                        val refreshed = Session.fromJson(reply.body)
                        if (refreshed == null) {
                            store.clear()
                            Refreshed.Ended
                        } else {
                            // Persist before anyone uses it: a session that was not
                            // saved has not been refreshed.
                            val saved =
                                try {
                                    store.save(refreshed)
                                    true
                                } catch (_: Exception) {
                                    false
                                }
                            if (!saved) {
                                // The renewed session could not be kept, so the
                                // session ends here rather than carry on unsaved.
                                store.clear()
                                Refreshed.Ended
                            } else {
                                Refreshed.Ok(refreshed)
                            }
                        }
                    }
                    // The server ruled: the session is over.
                    401 -> {
                        store.clear()
                        Refreshed.Ended
                    }
                    else -> {
                        // Anything else keeps the session: record the refusal
                        // and report Unavailable.
                        refusals.seen(reply.code, reply.body)
                        Refreshed.Unavailable
                    }
                }
            }
            // Nothing cached → there is nothing a refresh could renew.
            Read.Absent -> return Refreshed.Ended
            // The store could not even READ, so whether we hold a session is a
            // question with no answer. Not the same as Absent.
            Read.Unavailable -> return Refreshed.Unavailable
        }
    }

    /** POST /cli/logout, best effort, then clear regardless. True only if the
     *  server confirmed with 204. */
    public fun signOut(): Boolean = synchronized(lock) {
        // current returns null both when nothing is stored and when the store cannot be read. In
        // either case the server is not contacted, notified is false, and the store is still
        // cleared.
        val cur = store.current()
        val notified =
            cur != null &&
                try {
                    val body = JSONObject().put("refresh_token", cur.refreshToken).toString()
                    // Any reply code other than 204 counts as not notified.
                    transport.send("POST", "$base/cli/logout", body, null).code == 204
                } catch (_: NoNetwork) {
                    false
                }
        // Clearing runs whether or not the server answered, so no local session remains once
        // signOut returns.
        store.clear()
        return notified
    }
}
