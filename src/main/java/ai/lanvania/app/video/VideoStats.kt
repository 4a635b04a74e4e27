package ai.lanvania.app.video

/**
 * One stats read, shared by both halves of the delay figure so they cannot drift apart.
 */
data class VideoStats(
    val framesDecoded: Long,
    val playoutMs: Double?,
    val jitterBufferMs: Double?,
    val decodeMs: Double?,
    val decoder: String?,
)
