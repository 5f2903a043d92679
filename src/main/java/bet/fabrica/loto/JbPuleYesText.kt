package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Renders an unstyled "Sim" label as RowScope content, taking the surrounding content color.
 */
internal val jbPuleYesText: @Composable RowScope.() -> Unit = {
    Text("Sim")
}
