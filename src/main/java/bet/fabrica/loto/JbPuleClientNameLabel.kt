/*
 * Renders the "Nome do Cliente:" label text in the default style.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val jbPuleClientNameLabel: @Composable () -> Unit = {
    Text("Nome do Cliente:")
}
