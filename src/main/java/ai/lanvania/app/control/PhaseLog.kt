/*
 * Synchronized, so concurrent callers log each change once; the first phase seen always logs.
 */
package ai.lanvania.app.control

/** Logs a phase only when it differs from the last one seen. */
class PhaseLog(private val log: (String) -> Unit) {
    private var last: Phase? = null
    @Synchronized
    fun seen(p: Phase) { if (p != last) { last = p; log("rc phase=${p.name}") } }
}
