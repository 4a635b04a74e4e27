/*
 * Decodes the channels response into a profile kind plus a map from control name to bound action.
 * parse falls back to NONE, with an empty kind and no bindings, on null, malformed or non-ok
 * input. actions then lists the actions behind a set of controls in the fixed ORDER.
 */
package ai.lanvania.app.control

import org.json.JSONObject

/**
 * The stick binding profile, decoded from the channels endpoint.
 */
data class StickProfile(val kind: String, val bindings: Map<String, String>) {
    val station: Boolean
        get() = kind == STATION

    companion object {
        const val FLOWN = "flown"
        const val STATION = "station"
        val NONE = StickProfile("", emptyMap())

        /**
         * Decode a channels response. Anything that is not an explicit
         * `ok:true` with a bindings array is "no profile".
         */
        fun parse(json: String?): StickProfile {
            if (json == null) return NONE
            val body = try { JSONObject(json) } catch (_: Exception) { return NONE }
            if (!body.optBoolean("ok", false)) return NONE
            val list = body.optJSONArray("bindings") ?: return NONE
            val map = LinkedHashMap<String, String>()
            for (i in 0 until list.length()) {
                val binding = list.optJSONObject(i) ?: continue
                val control = binding.optString("control")
                val action = binding.optString("action")
                // Entries that are not objects or lack either field are skipped. A later binding
                // for the same control replaces the earlier action but keeps its map position.
                if (control.isNotEmpty() && action.isNotEmpty()) map[control] = action
            }
            return StickProfile(body.optString("kind"), map)
        }

        /** Display order for actions; unknown labels sort last. */
        val ORDER = listOf(
            "climb", "yaw", "pitch", "roll", "pan", "tilt", "zoom",
            "zoom_level", "look_ahead", "aim", "ir_toggle", "ir_nuc",
        )
    }

    /**
     * The actions bound to the given controls, without duplicates, sorted
     * by [ORDER].
     */
    fun actions(controls: List<String>): List<String> =
        controls.mapNotNull(bindings::get).distinct().sortedBy {
            // Example: left_x bound to yaw and left_y bound to climb give [climb, yaw]. An
            // unlisted label gets ORDER.size and sorts after all known ones, and unknown labels
            // keep their relative order.
            ORDER.indexOf(it).takeIf { n -> n >= 0 } ?: ORDER.size
        }
}
