package ai.lanvania.app.control

/**
 * The shared input surface driven during a session, implemented by
 * [HerelinkControls].
 */
interface Controls {
    /** Disarm the input core. */
    fun disarm()

    /** Frames that put the sticks at neutral. */
    fun stickNeutralFrames(): List<ByteArray>

    /** Frames that stop the gimbal. */
    fun gimbalStopFrames(): List<ByteArray>
}
