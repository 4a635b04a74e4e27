/*
 * Single-method interface, so a lambda can serve as a Scheduler.
 */
package ai.lanvania.app

/** Seam for delayed work. [after] posts [r] to run once after [ms] and returns a handle that
 *  cancels it. */
fun interface Scheduler {
    fun after(ms: Long, r: Runnable): Cancel
}
