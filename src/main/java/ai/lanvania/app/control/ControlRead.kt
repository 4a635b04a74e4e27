/*
 * Turns a raw control.read JSON frame into a ControlRead for the mavlink-tunnel transport, mapping
 * every malformed or unmatched input to UNKNOWN. parse scans the bindings array in order and skips
 * entries that are not objects or have no control object. It returns on the first tunnel binding
 * it finds, so any later tunnel bindings are ignored. Holders are kept only for the held state.
 */
package ai.lanvania.app.control

import org.json.JSONObject

/**
 * One read of the `mavlink-tunnel` control state, as reported in a
 * `control.read` frame.
 */
internal data class ControlRead(val state: String, val holders: List<Holder>) {

    /** True when the tunnel's control state is available. */
    val available: Boolean get() = state == AVAILABLE

    companion object {
        const val TUNNEL = "mavlink-tunnel"
        const val AVAILABLE = "available"
        const val HELD = "held"
        const val NONE = "none"

        /** State unknown. */
        val UNKNOWN = ControlRead(NONE, emptyList())

        /**
         * Parse a `control.read` response frame. Anything unrecognized maps to
         * [UNKNOWN].
         */
        fun parse(frame: String): ControlRead {
            // Malformed text, or text that is not a JSON object, returns UNKNOWN instead of
            // throwing.
            val root = try {
                JSONObject(frame)
            } catch (e: Exception) {
                return UNKNOWN
            }
            val bindings = root.optJSONArray("bindings") ?: return UNKNOWN
            for (index in 0 until bindings.length()) {
                val binding = bindings.optJSONObject(index) ?: continue
                val control = binding.optJSONObject("control") ?: continue
                // optString yields an empty string when transport is absent, so such bindings are
                // skipped.
                if (control.optString("transport") != TUNNEL) continue
                val state = control.optString("state")
                val laneHolders = control.optJSONArray("holders")
                val holders = buildList {
                    // A missing holders array counts as zero slots. Non-object entries are
                    // dropped, and missing fields become empty strings.
                    for (slot in 0 until (laneHolders?.length() ?: 0)) {
                        val entry = laneHolders?.optJSONObject(slot) ?: continue
                        add(
                            Holder(
                                userId = entry.optString("user_id"),
                                name = entry.optString("name"),
                                surface = entry.optString("surface"),
                            ),
                        )
                    }
                }
                // "held" with no listed holders still renders held, with one
                // blank placeholder holder.
                return when (state) {
                    // Example: state "held" with an empty holders array becomes HELD with the
                    // single Holder("", "", "").
                    HELD -> ControlRead(HELD, holders.ifEmpty { listOf(Holder("", "", "")) })
                    AVAILABLE -> ControlRead(AVAILABLE, emptyList())
                    else -> UNKNOWN
                }
            }
            // Reached when no binding names the tunnel transport, for example when the bindings
            // array is empty.
            return UNKNOWN
        }
    }
}
