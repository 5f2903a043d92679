/*
 * Shows a report item by its label text alone.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun SalesReportItemLabel(item: KeyValueItem) {
    Text(item.label)
}
