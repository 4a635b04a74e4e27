/*
 * What a server answered: the status code and the body text ("" when there was none).
 */
package ai.lanvania.app.net

/** One answer from the server; error statuses carry their error body. */
data class Reply(val code: Int, val body: String)
