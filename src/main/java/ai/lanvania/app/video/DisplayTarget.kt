/*
 * Permits drawing only on display ID `BUILT_IN`, zero.
 */
package ai.lanvania.app.video

/** Only the built-in display may be drawn on. */
object DisplayTarget {
    const val BUILT_IN = 0

    fun mayDraw(displayId: Int): Boolean = displayId == BUILT_IN
}
