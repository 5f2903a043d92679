/*
 * Holds the tickets returned by a search, together with an optional error message.
 */
package bet.fabrica.loto

data class TicketsSearchResult(
    val tickets: List<TicketList>,
    val error: String?
)
