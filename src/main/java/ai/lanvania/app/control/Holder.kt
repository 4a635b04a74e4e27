/*
 * A display record of one control holder, whose onController flag is true only for the "rc"
 * surface.
 */
package ai.lanvania.app.control

/** One control holder, projected for display. */
data class Holder(val userId: String, val name: String, val surface: String) {
    /** True when the holder is on the RC surface. */
    val onController: Boolean get() = surface == SURFACE_RC

    companion object {
        const val SURFACE_RC = "rc"
    }
}
