/*
 * The answer to a registered loto bet: the created ticket's id.
 */
package bet.fabrica.loto

data class LotoBetResponse(
    val ticket_id: Int
)
