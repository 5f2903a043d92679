/*
 * Carries a sales report query: client, option and from/to strings.
 */
package bet.fabrica.loto

data class SalesReportRequest(
    val client: String,
    val from: String,
    val option: String,
    val to: String
)
