/*
 * Holds the current password, the new one and its confirmation as strings.
 */
package bet.fabrica.loto

data class ChangePassRequest(
    val confirm_pass: String,
    val current_pass: String,
    val new_pass: String
)
