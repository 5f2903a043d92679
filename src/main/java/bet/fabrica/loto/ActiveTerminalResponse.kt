/*
 * Reply of terminal/activate, which carries only the fbapp_id string.
 */
package bet.fabrica.loto

data class ActiveTerminalResponse(
    val fbapp_id: String
)
