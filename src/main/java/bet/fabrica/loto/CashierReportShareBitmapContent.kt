/*
 * Renders CasherReportShareContent for the report held in shared state.
 */
package bet.fabrica.loto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CashierReportShareBitmapContent(
    private val cashier: MutableState<CashierReportResponse?>
) {
    @Composable
    fun Content() {
        // Composing with a null report throws NullPointerException.
        CasherReportShareContent(cashier.value!!)
    }
}
