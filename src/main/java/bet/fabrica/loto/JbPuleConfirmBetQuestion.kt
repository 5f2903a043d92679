/*
 * Renders the 18sp question asking whether to confirm the bet; needs no receiver scope.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val jbPuleConfirmBetQuestion: @Composable () -> Unit = {
    Text("Deseja confirmar a aposta?", fontSize = 18.sp)
}
