/*
 * Renders the 18sp question asking whether to return and add another guess, with no receiver scope
 * needed.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val jbPuleAddAnotherQuestion: @Composable () -> Unit = {
    Text("Retornar para adicionar outro palpite ?", fontSize = 18.sp)
}
