/*
 * Single-method interface, so a lambda can serve as the drone list's source.
 */
package ai.lanvania.app

import ai.lanvania.app.session.Called

/** Where the drone list comes from: one call per [fetch]. */
fun interface DroneListSource {
    fun fetch(): Called
}
