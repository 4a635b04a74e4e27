/*
 * Declares the single blocking read at Take that yields a TakeRead outcome.
 */
package ai.lanvania.app.control

/**
 * Reads the binding profile at Take; may block on the network.
 */
fun interface TakeProfile {
    fun read(): TakeRead
}
