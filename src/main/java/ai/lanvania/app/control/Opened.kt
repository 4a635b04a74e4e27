/*
 * Callers check profileOk before relying on capabilities; BoardError means the core never opened.
 */
package ai.lanvania.app.control

/** Result of opening the board; [Board.profileOk] is false when installing the capabilities failed. */
sealed interface Opened {
    class Board(val controls: Controller, val profileOk: Boolean) : Opened
    object BoardError : Opened
}
