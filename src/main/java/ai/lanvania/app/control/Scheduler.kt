/*
 * Runs a task after a delay in milliseconds and returns a Closeable handle for it.
 */
package ai.lanvania.app.control

import java.io.Closeable

/** Schedules deferred work. */
fun interface Scheduler {
    fun after(ms: Long, task: () -> Unit): Closeable
}
