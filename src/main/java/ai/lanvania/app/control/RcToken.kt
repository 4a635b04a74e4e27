/*
 * A minted bearer value with its lifetime and deployment; toString prints only the class name.
 */
package ai.lanvania.app.control

/**
 * What a mint produced. Deliberately not a data class: a bearer credential
 * must never appear in a log line, and a generated `toString` would print it.
 */
class RcToken(val token: String, val lifetimeMs: Long, val deployment: String) {
    override fun toString() = "RcToken"
}
