/*
 * Renders a red "Sim" label as RowScope content; the fixed red overrides the surrounding content
 * color.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val jbPuleAddAnotherYesText: @Composable RowScope.() -> Unit = {
    Text("Sim", color = Color.Red)
}
