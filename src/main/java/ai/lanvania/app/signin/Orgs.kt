/*
 * Lists organizations through authed calls and switches the active one by posting a switch
 * request, then refreshing the stored session until its activeOrgId matches. switchTo validates
 * the id and posts, then refreshes at most twice. A match gives Done; a persisting mismatch or a
 * rejected call gives Failed. No current session, or a refresh that is not Ok, gives Pending.
 */
package ai.lanvania.app.signin

import ai.lanvania.app.session.Authed
import ai.lanvania.app.session.Called
import ai.lanvania.app.session.Refreshed
import ai.lanvania.app.session.Refresher
import ai.lanvania.app.session.Session
import ai.lanvania.app.session.SessionStore
import org.json.JSONObject

/**
 * Organizations available to this account, and switching between them.
 */
class Orgs(
    private val authed: Authed,
    private val refresher: Refresher,
    private val store: SessionStore,
) {
    /** Null when the call is not answered, not a 200, or cannot be parsed. */
    fun list(): List<Org>? {
        val reply = (authed.call("GET", "/api/orgs") as? Called.Answered)?.reply
            ?: return null
        if (reply.code != 200) return null
        return try {
            // A body without an orgs array gives an empty list, not a failure. A missing id throws
            // and makes the whole list null, while a missing name becomes an empty string.
            val arr = JSONObject(reply.body).optJSONArray("orgs") ?: return emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Org(o.getString("id"), o.optString("name"))
            }
        } catch (_: Exception) { null }
    }

    /**
     * Asks the server to switch, then refreshes the session to confirm the
     * active org. A mismatch is retried once before reporting failure.
     */
    fun switchTo(org: Org): Switched {
        // The id goes into the route path, so only letters, digits, '_' and '-' pass.
        if (!org.id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return Switched.Failed

        val reply = (authed.call("POST", "/orgs/${org.id}/switch") as? Called.Answered)?.reply
            ?: return Switched.Failed
        // Any 2xx counts as accepted; for example 204 passes and 302 fails.
        if (reply.code !in 200..299) return Switched.Failed

        // Rotate the session so it reflects the switch.
        val session = store.current() ?: return Switched.Pending
        return when (val fresh = refresher.refresh(session)) {
            is Refreshed.Ok ->
                if (fresh.session.activeOrgId == org.id) Switched.Done
                else confirmOnce(org, fresh.session)
            // The switch was accepted but cannot be confirmed yet.
            else -> Switched.Pending
        }
    }

    /** One retry: refresh the just-rotated session again and compare. */
    private fun confirmOnce(org: Org, session: Session): Switched {
        // Refreshes the session returned by the first refresh, not the one in the store.
        return when (val again = refresher.refresh(session)) {
            is Refreshed.Ok ->
                if (again.session.activeOrgId == org.id) Switched.Done
                // The server and the session still disagree after a fresh read.
                else Switched.Failed
            else -> Switched.Pending
        }
    }
}
