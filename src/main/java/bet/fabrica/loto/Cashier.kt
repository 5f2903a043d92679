package bet.fabrica.loto

/**
 * The seller's cashier balances per module (loto, traditional); amounts come as strings.
 */
data class Cashier(
    val username: String,
    val loto_entries: String,
    val loto_opened_entries: String,
    val loto_outputs: String,
    val loto_commission: String,
    val loto_releases: String,
    val loto_total: String,
    val traditional_entries: String,
    val traditional_opened_entries: String,
    val traditional_outputs: String,
    val traditional_commission: String,
    val traditional_releases: String,
    val traditional_total: String
)
