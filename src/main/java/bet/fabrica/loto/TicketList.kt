/*
 * One ticket in a listing, with its amounts and creation time held as strings.
 */
package bet.fabrica.loto

data class TicketList(
    val id: Int,
    val coupon: String,
    val modality: String,
    val status: String,
    val client_name: String,
    val created_at: String,
    val bet_amount: String,
    val commission: String,
    val award_amount: String
)
