/*
 * Request body for terminal/activate: activation code, device id and push token.
 */
package bet.fabrica.loto

data class ActiveTerminalRequest(
    val code: String,
    val device_id: String,
    val push_token: String
)
