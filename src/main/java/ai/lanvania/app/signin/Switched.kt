/*
 * The outcome of switching the active organisation. Callers match over the three cases, since the
 * interface is sealed.
 */
package ai.lanvania.app.signin

/** What [Orgs.switchTo] reports. */
sealed interface Switched {
    /** The session now names the chosen organisation. */
    object Done : Switched
    /** The server took the switch, but the session could not be renewed to confirm it yet. */
    object Pending : Switched
    /** The switch was refused or not answered, or the session still disagrees after a retry. */
    object Failed : Switched
}
