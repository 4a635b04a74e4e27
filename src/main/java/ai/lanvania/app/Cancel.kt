/*
 * Declares a single stop hook that the owner of a repeating effect calls.
 */
package ai.lanvania.app

/** Cooperative cancellation for a continuously-firing effect. */
fun interface Cancel {
    fun cancel()
}
