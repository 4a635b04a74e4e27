/*
 * Decides whether a diagnostic line may reach logcat, and logs either the line or a fixed marker.
 * Secrets registered with [remember] are matched verbatim and case-sensitively. The fixed markers
 * are matched against a lowercased copy. Any URL with a query string is refused. The synchronized
 * one-argument [allowed] guards the shared set, so [remember], [forget] and [d] may run on any
 * thread.
 */
package ai.lanvania.app.video

import android.util.Log

/**
 * Secret-redacting, line-by-line diagnostic log.
 *
 * Two layers. Remembered secrets catch verbatim leaks of values we know.
 * The structural refusals catch anything that looks like it carries
 * authority (a WHEP path component, an Authorization or Bearer token, a
 * token or handle, a URL with a query string), known value or not. A line
 * tripping either layer is replaced whole, never scrubbed in place.
 */
object SafeLog {
    const val TAG = "LanvaniaVideo"
    const val WITHHELD = "line withheld"

    /**
     * Insertion-ordered set; a value remembered twice is stored once, so a single [forget] removes
     * it.
     */
    private val secrets = linkedSetOf<String>()

    /** Authority markers that must never reach a log line (matched in lowercase). */
    private val refused = listOf(
        "/live/whep",
        "bearer",
        "authorization",
        "token",
        "handle",
    )

    @Synchronized
    fun remember(value: String) {
        if (value.isNotEmpty()) secrets += value
    }
    @Synchronized
    fun forget(value: String) {
        secrets -= value
    }

    /**
     * Whether [line] may be logged. The remembered set is read under this
     * object's lock via the [Collection] overload; other callers pass their
     * own set.
     */
    @Synchronized
    fun allowed(line: String): Boolean = allowed(line, secrets)

    internal fun allowed(line: String, secrets: Collection<String>): Boolean {
        if (secrets.any { it in line }) return false
        val lower = line.lowercase()
        if (refused.any { it in lower }) return false
        // A URL with a query string is treated as carrying authority.
        if ("://" in lower && '?' in lower) return false
        return true
    }

    /** Logcat line for [line], replaced whole by a marker when it must not
     * be logged. */
    fun d(line: String) {
        val text = if (allowed(line)) line else WITHHELD
        Log.d(TAG, text)
    }
}
