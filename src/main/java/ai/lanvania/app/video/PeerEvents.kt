package ai.lanvania.app.video

/** How the peer leaves a live state. [onDisconnected] is the frozen-but-live case; [onFailed] is
 *  the dead-feed case. */
interface PeerEvents {
    fun onConnected()
    fun onFailed()
    fun onDisconnected()
}
