/*
 * Holds the token pair and the user's identity, and converts them to and from the JSON used by
 * both the auth server's reply and the sealed file. claim reads one field from a JWT payload
 * without verifying it, and activeOrgId is built on it.
 */
package ai.lanvania.app.session

import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject

/** An authenticated pair. */
public data class Session(
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshToken: String,
    val refreshExpiresAt: String,
    val userId: String,
    val email: String,
) {
    /**
     * The `org_id` claim read FROM the access token, never a separate field, so it
     * cannot drift from the token.
     */
    public val activeOrgId: String? get() = claim(accessToken, "org_id")

    /**
     * The keys match the ones fromJson reads, so while both tokens are non-empty, toJson followed
     * by fromJson gives back an equal Session.
     */
    public fun toJson(): String = JSONObject()
        .put("access_token", accessToken)
        .put("access_token_expires_at", accessExpiresAt)
        .put("refresh_token", refreshToken)
        .put("refresh_token_expires_at", refreshExpiresAt)
        .put("user_id", userId)
        .put("email", email)
        .toString()

    public companion object {
        /**
         * Parses the stored or received form, or returns null when the text is not
         * JSON or lacks either token.
         */
        public fun fromJson(text: String): Session? {
            val o =
                try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return null
                }
            val access = o.optString("access_token").ifEmpty { return null }
            // Only the two tokens are required. The other fields become empty strings when
            // missing, because optString returns an empty string for an absent key.
            val refresh = o.optString("refresh_token").ifEmpty { return null }
            return Session(
                accessToken = access,
                accessExpiresAt = o.optString("access_token_expires_at"),
                refreshToken = refresh,
                refreshExpiresAt = o.optString("refresh_token_expires_at"),
                userId = o.optString("user_id"),
                email = o.optString("email"),
            )
        }

        /**
         * The value of one claim in the JWT's payload, or null when it is absent,
         * empty or unreadable. The signature is not checked.
         */
        public fun claim(jwt: String, name: String): String? {
            val parts = jwt.split('.')
            if (parts.size != 3) return null
            return try {
                // The payload is the middle part of the three dot-separated parts. A part that is
                // not valid Base64 yields null here.
                val json = parts[1].decodeBase64()?.utf8() ?: return null
                val value = JSONObject(json).optString(name)
                value.ifEmpty { null }
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Overridden so that printing a Session never shows its tokens or email.
     */
    override fun toString(): String = "Session"
}
