/*
 * Holds a sales report reply: header text, rows and totals, all nullable.
 */
package bet.fabrica.loto

data class SalesReportResponse(
    val option: String?,
    val username: String?,
    val from_display: String?,
    val to_display: String?,
    val human_generated_at: String?,
    val data: List<SalesReportLine>?,
    val total: SalesReportTotal?
)
