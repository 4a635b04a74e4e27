package ai.lanvania.app.video

/** One WebRTC peer connection's client surface. */
interface Peer {
    /** Create the offer SDP. */
    fun createOffer(done: (sdp: String?) -> Unit)

    /** Hand back the server's answer. Reports whether it parsed + applied. */
    fun setAnswer(sdp: String, done: (Boolean) -> Unit)

    /** Tear down the connection. */
    fun close()
}
