/*
 * Provides the remove-confirmation question as a fixed 18 sp text lambda for a dialog content
 * slot.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

val two500PuleRemoveQuestion: @Composable () -> Unit = {
    Text(
        text = "Deseja remover o palpite ?", fontSize = 18.sp
    )
}
