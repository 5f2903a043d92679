package bet.fabrica.loto

/**
 * A traditional ticket as the server shows it; amounts come as strings.
 */
data class JbTicket(
    val coupon: String,
    val created_at: String,
    val seller_name: String,
    val client_name: String,
    val gift_number: String?,
    val bet_amount: String,
    val hunches: List<JbTicketHunch>
)
