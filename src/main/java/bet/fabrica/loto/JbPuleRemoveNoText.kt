package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Same content as jbPuleAddAnotherNoText; explicit black ignores the theme's color.
 */
internal val jbPuleRemoveNoText: @Composable RowScope.() -> Unit = {
    Text("Não", color = Color.Black)
}
