/*
 * Holds one report row as nullable text: label, entries, comission and outputs.
 */
package bet.fabrica.loto

data class SalesReportLine(
    val label: String?,
    val entries: String?,
    val comission: String?,
    val outputs: String?
)
