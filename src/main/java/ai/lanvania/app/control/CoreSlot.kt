/*
 * Keeps one shared value that writers replace under a lock, while readers see the latest write
 * without locking.
 */
package ai.lanvania.app.control

/**
 * A slot that holds one live value, separate from the lifetime of its users.
 *
 * ```
 * slot.hold(core)      // retain core
 * slot.get()           // read the active core, or null
 * slot.release(core)   // clear only if it is still the same instance
 * ```
 *
 * [release] clears ONLY a matching reference, so releasing an older instance
 * cannot clear a newer one.
 */
class CoreSlot<T : Any> {
    private val lock = Any()

    /**
     * Volatile lets get() read the latest value without taking the lock.
     */
    @Volatile
    private var held: T? = null

    /** The held value, or null. */
    fun get(): T? = held

    /** Retain [core], replacing any held value. */
    fun hold(core: T) {
        synchronized(lock) {
            held = core
        }
    }

    /**
     * Clear the slot only if [core] is still the active instance — no-op otherwise.
     */
    fun release(core: T) {
        synchronized(lock) {
            // The check uses identity, not equals, so an equal but distinct instance never clears
            // the slot.
            if (held === core) held = null
        }
    }
}
