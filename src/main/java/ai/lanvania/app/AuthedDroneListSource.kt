/*
 * Supplies the drone list by issuing one GET through the authenticated caller and returning its
 * result unchanged.
 */
package ai.lanvania.app

import ai.lanvania.app.session.Authed
import ai.lanvania.app.session.Called

/**
 * The live list source: ask the backend for the operable drones through the one authenticated call
 * of [Authed].
 */
class AuthedDroneListSource(private val authed: Authed) : DroneListSource {
    override fun fetch(): Called = authed.call("GET", "/api/drones/operable")
}
