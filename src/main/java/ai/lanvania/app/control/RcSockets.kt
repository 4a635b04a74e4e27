/*
 * Opens a socket from a minted token, reporting its lifecycle to the given events.
 */
package ai.lanvania.app.control

interface RcSockets {
    fun open(token: RcToken, events: RcSocketEvents): RcSocket
}
