/*
 * Colours are written as negative literals because a signed Int goes negative whenever the top
 * alpha bit is set. OK_HALO is positive, so that top bit is clear.
 */
package ai.lanvania.app

/** Visual tokens as ARGB ints — one palette pulled from by every screen. */
object Tokens {
    const val GROUND = -0xF5F5F2
    const val SURFACE = -0xEFEFEB
    const val SURFACE_RAISED = -0xE9E9E6
    const val SURFACE_ALT = -0xE2E2DE
    const val LINE_SOFT = -0xDFDFDA
    const val LINE = -0xD5D5CE
    const val TEXT = -0x131311
    const val TEXT_SOFT = -0x5B5B54
    const val MUTED = -0x919188
    const val ACCENT = -0x474F96
    const val OK = -0x5B3F50
    const val ON_OK = -0xF2F2F2
    const val GROUND_SIDE = -0xF9F9F6
    const val OK_FILL = -0x85596E
    const val DIM = -0xB6B6AD
    const val OK_HALO = 0x407AA692 // translucent echo of the OK fill
}
