/*
 * Renders the "Milhar brinde:" label text in the default style.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val jbPuleGiftNumberLabel: @Composable () -> Unit = {
    Text("Milhar brinde:")
}
