/*
 * The one seam every backend request goes through: a method, a full URL, an optional JSON body,
 * an optional bearer and extra headers in; the status and body out, or NoNetwork.
 */
package ai.lanvania.app.net

/** Sends one HTTP request. Throws [NoNetwork] when no answer came back. */
interface Transport {
    fun send(
        method: String,
        url: String,
        body: String?,
        bearer: String?,
        headers: Map<String, String> = emptyMap(),
    ): Reply
}
