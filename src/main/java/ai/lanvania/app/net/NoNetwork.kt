/*
 * Thrown by a Transport when no answer came back at all, as opposed to an answer with an error
 * status, which is a Reply.
 */
package ai.lanvania.app.net

/** The request got no answer; [cause] is the underlying I/O failure, if any. */
class NoNetwork(cause: Throwable? = null) : Exception(cause)
