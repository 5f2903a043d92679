package bet.fabrica.loto

/**
 * The cashier of one module over a period; amounts come as strings.
 */
data class CashierReportResponse(
    val option: String,
    val username: String,
    val from_display: String,
    val to_display: String,
    val entries: String,
    val outputs: String,
    val comission: String,
    val release: String,
    val total: String
)
