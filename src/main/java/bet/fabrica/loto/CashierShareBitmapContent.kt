/*
 * Renders CasherShareContent from the selected option's id, the current cashier and the current
 * date and time.
 */
package bet.fabrica.loto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CashierShareBitmapContent(
    private val selectedOption: MutableState<KeyValueItem>,
    private val cashier: MutableState<Cashier?>
) {
    @Composable
    fun Content() {
        // getCurrentDateTime runs on each composition, and a null cashier throws here.
        CasherShareContent(selectedOption.value.id, cashier.value!!, getCurrentDateTime())
    }
}
