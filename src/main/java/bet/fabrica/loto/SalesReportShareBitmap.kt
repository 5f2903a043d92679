/*
 * Passes the report, the selected module and both dates through reportForOutput, then renders the
 * result with SalesReportShareContent.
 */
package bet.fabrica.loto

import androidx.compose.runtime.Composable

@Composable
private fun SalesReportShareBitmap(
    current: SalesReportResponse,
    selectedModule: androidx.compose.runtime.MutableState<KeyValueItem?>,
    fromDate: androidx.compose.runtime.MutableState<SalesReportDate>,
    toDate: androidx.compose.runtime.MutableState<SalesReportDate>
) {
    SalesReportShareContent(reportForOutput(selectedModule, fromDate, toDate, current))
}
