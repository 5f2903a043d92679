/*
 * Renders a black "Não" label as RowScope content, so it can fill Row-based slots such as button
 * bodies.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val jbPuleAddAnotherNoText: @Composable RowScope.() -> Unit = {
    Text("Não", color = Color.Black)
}
