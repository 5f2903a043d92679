/*
 * Provides a red "Remover" label typed for RowScope, so it fits a button's content slot.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val two500PuleRemoveText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Remover", color = Color.Red
    )
}
