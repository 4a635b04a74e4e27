/*
 * Trims and bounds the pasted code, posts it as the JSON field paste_code to the exchange-paste
 * path under base, with null as the last send argument, and maps the reply status to a SignIn
 * result. A 200 body is parsed into a Session and saved, with one clear-and-retry if the save
 * throws; a 403 is checked by CountryRefusals. The companion repeats the 403 mapping through
 * CountryRefusal.of for callers that have no transport.
 */
package ai.lanvania.app.signin

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Transport
import ai.lanvania.app.session.CountryRefusal
import ai.lanvania.app.session.CountryRefusals
import ai.lanvania.app.session.Session
import ai.lanvania.app.session.SessionStore
import org.json.JSONObject

/**
 * Redeems a pasted code for a session and stores it.
 */
class Exchange(
    private val base: String,
    private val transport: Transport,
    private val store: SessionStore,
    private val refusals: CountryRefusals = CountryRefusals(),
) {
    fun redeem(typed: String): SignIn {
        val code = typed.trim()
        // The code is opaque to us; this only rejects the empty and the
        // oversized before spending a request. The server remains the authority.
        if (code.isEmpty() || code.length > 128) return SignIn.WrongCode

        val reply = try {
            transport.send(
                "POST", "$base/cli/token/exchange-paste",
                JSONObject().put("paste_code", code).toString(),
                null,
            )
        } catch (_: NoNetwork) {
            return SignIn.NoNetwork
        }

        // 400, 404 and 410 all ask for a fresh code; anything unmapped is a failure.
        when (reply.code) {
            200 -> {
                val session = Session.fromJson(reply.body) ?: return SignIn.Failed
                if (!saveFresh(session)) return SignIn.Failed
                return SignIn.Done
            }
            400, 410, 404 -> return SignIn.WrongCode
            // A 403 whose body refusals does not recognise falls through to Failed, as does any
            // status not listed.
            403 -> refusals.seen(reply.code, reply.body)?.let { return SignIn.Refused(it.unknown) }
        }
        return SignIn.Failed
    }

    /**
     * Returns false only when both the first save and the save after clear throw.
     */
    private fun saveFresh(session: Session): Boolean = try {
        store.save(session)
        true
    } catch (_: Exception) {
        // If the save fails, clear the slot and save once more.
        try { store.clear(); store.save(session); true } catch (_: Exception) { false }
    }

    companion object {
        /** The refusal mapping without a transport. */
        fun refusal(body: String): SignIn.Refused? =
            CountryRefusal.of(403, body)?.let { SignIn.Refused(it.unknown) }
    }
}
