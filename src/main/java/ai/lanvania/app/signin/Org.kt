/*
 * One organisation the account belongs to, as the orgs list gives it.
 */
package ai.lanvania.app.signin

/** An organisation: the [id] sent back to switch to it, and its display [name]. */
data class Org(val id: String, val name: String)
