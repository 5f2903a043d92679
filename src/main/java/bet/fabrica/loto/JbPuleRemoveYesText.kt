package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Same content as jbPuleAddAnotherYesText, kept as its own separate top-level value.
 */
internal val jbPuleRemoveYesText: @Composable RowScope.() -> Unit = {
    Text("Sim", color = Color.Red)
}
