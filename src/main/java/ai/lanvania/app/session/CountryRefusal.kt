/*
 * Reads a country refusal from a reply. The one body shape, with status 403, is
 * {"error":"country_refused","country":"XX"}; no "country", or an empty one, means the account's
 * country is unknown. Any other code or body is not a refusal.
 */
package ai.lanvania.app.session

import org.json.JSONException
import org.json.JSONObject

/** The account is refused for its country; [unknown] when the server named no country. */
class CountryRefusal(val unknown: Boolean) {
    companion object {
        /** The refusal a reply carries, or null when it carries none. */
        fun of(code: Int, body: String): CountryRefusal? {
            if (code != 403) return null
            val o = try {
                JSONObject(body)
            } catch (_: JSONException) {
                return null
            }
            if (o.opt("error") != "country_refused") return null
            // A missing, null or non-string country counts as unknown, like an empty one.
            val country = o.opt("country") as? String
            return CountryRefusal(unknown = country.isNullOrEmpty())
        }
    }
}
