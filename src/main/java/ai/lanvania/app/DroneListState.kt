/*
 * What the drone list screen renders after one read of the list. There is no loading state: the
 * screen shows loading itself until a state arrives.
 */
package ai.lanvania.app

/** The drone list, as [droneListState] resolves it. */
sealed interface DroneListState {
    /** The drones, at least one. */
    data class Loaded(val drones: List<Drone>) : DroneListState
    /** A valid list with no drones in it. */
    object Empty : DroneListState
    /** No answer, a status other than 200 or a body that is not a list. */
    object Failed : DroneListState
    /** The session is over; the user must sign in again. */
    object SignedOut : DroneListState
}
