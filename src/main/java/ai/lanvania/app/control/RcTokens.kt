/*
 * Requests an operator token for the RC surface and turns the reply into a Minted outcome. mint
 * sends an authenticated POST with the surface and install id, and on a renewal adds a query flag
 * and the previous token in a header. parse pulls the token out of a 200 reply and reads its
 * claims through Session.claim. lifetimeOf derives the token's lifetime from its iat and exp
 * claims.
 */
package ai.lanvania.app.control

import ai.lanvania.app.net.NoNetwork
import ai.lanvania.app.net.Transport
import ai.lanvania.app.session.Session
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Mints the operator token for the RC surface from the asset's
 * `mavlink-operator-tokens` endpoint.
 */
class RcTokens(
    private val base: String,
    private val transport: Transport,
    private val bearer: () -> String?,
    private val installId: String,
    private val assetId: String,
) {
    companion object {
        const val RENEW_HEADER = "X-Mavlink-Renew-Token"

        /** Used when the claims give no lifetime within the bounds. */
        const val DEFAULT_LIFETIME_MS = 60_000L
        private const val MIN_LIFETIME_MS = 10_000L
        private const val MAX_LIFETIME_MS = 3_600_000L

        /** The token's lifetime, read from its own claims. */
        fun lifetimeOf(iatS: Long?, expS: Long): Long {
            if (iatS == null) return DEFAULT_LIFETIME_MS
            val ms = (expS - iatS) * 1000
            // Example: iat 1000 and exp 1060 give 60 000 ms, which is within the 10 s to 1 h
            // bounds, so it is kept. Exp 1005 gives 5 000 ms and falls back to the default, as
            // does an exp earlier than iat.
            return if (ms in MIN_LIFETIME_MS..MAX_LIFETIME_MS) ms else DEFAULT_LIFETIME_MS
        }

        /** A minted RC token, or null when the response carries no usable token. */
        fun parse(body: String): RcToken? {
            // Unparseable JSON, a missing token field and an empty token all yield null.
            val token = try {
                JSONObject(body).optString("token")
            } catch (_: Exception) {
                return null
            }.takeIf { it.isNotEmpty() } ?: return null
            // A token without dep or a numeric exp is rejected. Iat is optional and only affects
            // the lifetime.
            val dep = Session.claim(token, "dep") ?: return null
            val expS = Session.claim(token, "exp")?.toLongOrNull() ?: return null
            val iatS = Session.claim(token, "iat")?.toLongOrNull()
            return RcToken(token, lifetimeOf(iatS, expS), dep)
        }
    }

    /**
     * Mint a fresh RC token; pass the previous one as [renewOf] to renew it,
     * sent as the [RENEW_HEADER] header.
     */
    fun mint(renewOf: RcToken? = null): Minted {
        // Without a bearer no request is sent.
        val tok = bearer() ?: return Minted.Unavailable
        val path = "/api/assets/${URLEncoder.encode(assetId, "UTF-8")}/mavlink-operator-tokens" +
            if (renewOf != null) "?renew=1" else ""
        val body = JSONObject()
            .put("surface", "rc")
            .put("install_id", installId)
            .toString()
        val headers = if (renewOf != null) mapOf(RENEW_HEADER to renewOf.token) else emptyMap()
        val r = try {
            transport.send("POST", base + path, body, tok, headers)
        } catch (_: NoNetwork) {
            return Minted.Unavailable
        }
        return when (r.code) {
            // A 200 whose body holds no usable token counts as Unavailable, not Refused.
            200 -> parse(r.body)?.let { Minted.Ok(it) } ?: Minted.Unavailable
            // Only these codes are reported as a refusal. Every other status, and a NoNetwork
            // failure, becomes Unavailable.
            400, 403, 404 -> Minted.Refused(r.code)
            else -> Minted.Unavailable
        }
    }
}
