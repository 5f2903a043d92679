/*
 * Filters for a ticket search, each sent as a string.
 */
package bet.fabrica.loto

data class TicketSearchRequest(
    val modality: String,
    val status: String,
    val date: String,
    val coupon: String
)
