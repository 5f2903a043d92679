/*
 * Reply of tickets/cancel, whose message may be null.
 */
package bet.fabrica.loto

data class CancelTicketResponse(
    val message: String?
)
