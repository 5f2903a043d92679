/*
 * Draws the filled Delete icon at a fixed 28dp, with "Deletar" as its accessibility description
 * and the default tint taken from the current content color.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val jbPuleDeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Deletar", Modifier.size(28.dp))
}
