/*
 * Adds capability updates, timed stepping and shutdown to the Controls surface.
 */
package ai.lanvania.app.control

/**
 * Live input mutation on top of [Controls].
 */
interface Controller : Controls {
    fun setCapabilities(capabilitiesJson: String): Boolean
    fun next(timeoutMs: Long): Step
    fun close()
}
