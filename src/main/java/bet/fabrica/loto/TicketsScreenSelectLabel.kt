/*
 * Renders one filter option as plain text, showing only its label.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun TicketsScreenSelectLabel(item: KeyValueItem) {
    Text(text = item.label)
}
