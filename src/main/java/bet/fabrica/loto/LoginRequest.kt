/*
 * The credentials sent to log in: a username and its password.
 */
package bet.fabrica.loto

data class LoginRequest(
    val username: String,
    val password: String
)
