/*
 * Describes one drone from the backend list, plus a short display code computed from its id.
 */
package ai.lanvania.app

/**
 * One drone, as the picker shows it: the id that is sent back to the backend, the name,
 * and whether it is live right now.
 */
data class Drone(val id: String, val name: String, val live: Boolean = false) {
    /**
     * The short code: "D-" and at most the last four characters of the id after its first '_',
     * upper-cased. Derived from the id rather than stored.
     */
    val code: String get() {
        // With no '_' the whole id is kept: "drone_7f3a9c" gives "7F3A9C" and then "D-3A9C", while
        // "xy" gives "D-XY".
        val tail = id.substringAfter('_', id).uppercase()
        return "D-" + tail.takeLast(4)
    }
}
