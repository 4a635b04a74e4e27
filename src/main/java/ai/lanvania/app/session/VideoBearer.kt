/*
 * Hands out the current access token as a bearer string. It reads the stored session, and
 * refreshes it first when its expiry falls within MARGIN_S seconds of nowS; the expiry may be
 * epoch seconds or an RFC 3339 UTC timestamp. Every token returned is first passed to seen.
 */
package ai.lanvania.app.session

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Supplies a video bearer, refreshing the session when its access token is
 * within [MARGIN_S] of expiry.
 *
 * Null means no usable session: nothing stored, or a refresh that did not
 * succeed.
 */
class VideoBearer(
    private val store: SessionStore,
    private val refresher: Refresher,
    private val nowS: () -> Long = { System.currentTimeMillis() / 1000 },
    private val seen: (String) -> Unit = { },
) : () -> String? {

    override fun invoke(): String? {
        var session = (store.read() as? Read.Present)?.session ?: return null
        val expiry = expiresAtS(session.accessExpiresAt)
        // An expiry that cannot be parsed skips the refresh and returns the stored token as is.
        // For example, expiry 1000 at now 950 leaves 50 < 60, so the session is refreshed.
        if (expiry != null && expiry - nowS() < MARGIN_S) {
            session = when (val r = refresher.refresh(session)) {
                is Refreshed.Ok -> r.session
                // Any refresh that is not Ok ends here with no bearer.
                else -> return null
            }
        }
        seen(session.accessToken)
        return session.accessToken
    }

    companion object {
        const val MARGIN_S = 60L

        /** Accepts the epoch-seconds or RFC 3339 UTC forms. */
        fun expiresAtS(v: String): Long? {
            v.toLongOrNull()?.let { return it }
            return try {
                val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                fmt.isLenient = false
                val pos = ParsePosition(0)
                // Without the index check, a valid timestamp followed by extra text would still
                // parse, because this parse overload stops at the first character it cannot use.
                fmt.parse(v, pos)?.takeIf { pos.index == v.length }?.let { it.time / 1000 }
            } catch (_: Exception) { null }
        }
    }
}
