/*
 * Callbacks that tell a socket's owner when it opens and when it closes.
 */
package ai.lanvania.app.control

import java.io.IOException

/** Socket lifecycle callbacks, delivered on the socket's thread. */
interface RcSocketEvents {
    @Throws(IOException::class)
    fun onOpen(socket: RcSocket)
    fun onClosed(socket: RcSocket, policy: Boolean)
}
