package ai.lanvania.app.control

/** One command's frames and how they may be handled. */
class Step(
    val frames: List<ByteArray>,
    val droppable: Boolean,
    val cam: Boolean,
    val drive: Boolean,
)
