/*
 * Renders the "FAZER APOSTA" label as RowScope content for Row-based slots such as button bodies.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val jbPulePlaceBetText: @Composable RowScope.() -> Unit = {
    Text("FAZER APOSTA")
}
