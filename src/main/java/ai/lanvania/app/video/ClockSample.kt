package ai.lanvania.app.video

/** One Cristian sample off the clock pings. Valid for delay only when arrival-stamped. */
data class ClockSample(
    val offsetMs: Double,
    val rttMs: Double,
    val arrivalStamped: Boolean,
    val captureLeadMs: Double?,
)
