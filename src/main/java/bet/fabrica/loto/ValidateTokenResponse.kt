/*
 * Wraps the user that a token check returns; that user may be null.
 */
package bet.fabrica.loto

data class ValidateTokenResponse(
    val user: UserResponse?
)
