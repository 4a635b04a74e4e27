/*
 * The outcome of one authenticated call. Callers match exhaustively over the three cases, since the
 * interface is sealed.
 */
package ai.lanvania.app.session

import ai.lanvania.app.net.Reply

/** What [Authed.call] reports: signed out, no answer now, or the server's reply. */
sealed interface Called {
    /** No session, or the session ended on refresh: the user must sign in again. */
    object SignedOut : Called
    /** No network, an unreadable store or a refresh that could not finish; the session is kept. */
    object Unavailable : Called
    /** The server answered; any status, the caller reads the code. */
    data class Answered(val reply: Reply) : Called
}
