package ai.lanvania.app.video

/** Builds a [Peer] for one watch session. */
fun interface PeerFactory {
    fun create(events: PeerEvents): Peer
}
