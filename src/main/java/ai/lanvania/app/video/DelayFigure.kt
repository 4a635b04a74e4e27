package ai.lanvania.app.video

/** One computed delay figure; either part may be null. */
data class DelayFigure(val cloudMs: Long?, val cameraMs: Long?)
