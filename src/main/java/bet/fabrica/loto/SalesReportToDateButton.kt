/*
 * Shows a calendar icon button. Tapping it opens showReportDatePicker seeded with the current end
 * date. The picked date replaces toDate, and then clearReport is given the report and error
 * states.
 */
package bet.fabrica.loto

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun SalesReportToDateButton(
    context: Context,
    toDate: androidx.compose.runtime.MutableState<SalesReportDate>,
    report: androidx.compose.runtime.MutableState<SalesReportResponse?>,
    errorMessage: androidx.compose.runtime.MutableState<String?>
) {
    IconButton(onClick = {
        showReportDatePicker(context, toDate.value) { picked ->
            toDate.value = picked
            // Runs only inside the pick callback, after toDate already holds the new date.
            clearReport(report, errorMessage)
        }
    }) {
        Icon(Icons.Default.CalendarMonth, contentDescription = null)
    }
}
