/*
 * Body of tickets/cancel: the ticket's modality and its numeric id.
 */
package bet.fabrica.loto

data class CancelTicketRequest(
    val modality: String,
    val id: Int
)
