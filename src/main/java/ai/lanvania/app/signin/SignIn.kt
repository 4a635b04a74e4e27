/*
 * The outcomes of redeeming a sign-in code; Refused carries whether the country was unknown.
 */
package ai.lanvania.app.signin

sealed interface SignIn {
    object Done : SignIn
    object WrongCode : SignIn
    object NoNetwork : SignIn
    data class Refused(val unknown: Boolean) : SignIn
    object Failed : SignIn
}
