/*
 * Holds a user's id, optional username and display name.
 */
package bet.fabrica.loto

data class UserResponse(
    val id: Int,
    val username: String?,
    val name: String
)
