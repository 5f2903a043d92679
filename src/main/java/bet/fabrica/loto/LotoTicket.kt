package bet.fabrica.loto

/**
 * A 2p500 (loto) ticket as the server shows it; amounts come as strings ("12.50").
 */
data class LotoTicket(
    val coupon: String,
    val created_at: String,
    val seller_name: String,
    val client_name: String,
    val status_label: String,
    val lottery: String,
    val ticket_url: String?,
    val bet_amount: String,
    val hunches: List<LotoTicketHunch>
)
