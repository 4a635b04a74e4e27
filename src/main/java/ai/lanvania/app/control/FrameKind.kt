package ai.lanvania.app.control

/**
 * Which command stream a live frame belongs to.
 */
enum class FrameKind {
    /** The gimbal command stream. */
    Gimbal,

    /** Manual-control frames. */
    Manual,

    /** Any other frame. */
    Other,
}
