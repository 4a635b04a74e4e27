package ai.lanvania.app.control

/** What the Control card renders: the phase and, if any, the holder. */
data class LinkView(val phase: Phase, val holder: Holder? = null)
