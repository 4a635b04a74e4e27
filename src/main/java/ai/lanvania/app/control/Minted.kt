/*
 * Callers match exhaustively over the three cases, since the interface is sealed.
 */
package ai.lanvania.app.control

/** The mint result: the token, a refusal code, or unavailable. */
sealed interface Minted {
    class Ok(val token: RcToken) : Minted
    data class Refused(val code: Int) : Minted
    object Unavailable : Minted
}
