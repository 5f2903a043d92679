/*
 * Wraps the integer id of one ticket as its only field.
 */
package bet.fabrica.loto

data class LotoShowTicket(
    val id: Int
)
