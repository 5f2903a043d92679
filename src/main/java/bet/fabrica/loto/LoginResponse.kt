/*
 * The result of a login: the session token and the user's data.
 */
package bet.fabrica.loto

data class LoginResponse(
    val token: String,
    val user: UserResponse
)
