package bet.fabrica.loto

/**
 * As a data class, equality and copy cover every field, including lines.
 */
data class PrizeRedeem(
    val id: Int,
    val modality: String,
    val coupon: String,
    val seller_name: String,
    val client_name: String,
    val created_date: String,
    val created_time: String,
    val lines: List<PrizeRedeemLine>,
    val total: Float,
    val paid: Boolean,
    val printed: Boolean
)
