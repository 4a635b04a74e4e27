package ai.lanvania.app.control

/** Diagnostic link counters. */
internal data class LinkCounts(
    val boardSteps: Long,
    val sent: Long,
    val dropped: Long,
    val opens: Long,
    val renewals: Long,
    val sentGimbal: Long = 0,
    val sentManual: Long = 0,
    val droppedBacklog: Long = 0,
    val droppedNotHeld: Long = 0,
    val droppedClosed: Long = 0,
)
