/*
 * Holds report totals as text; commission_amount returns commission, or comission when commission
 * is null.
 */
package bet.fabrica.loto

data class SalesReportTotal(
    val entries: String?,
    val outputs: String?,
    val commission: String?,
    val comission: String?
) {
    val commission_amount: String?
        get() = commission ?: comission
}
