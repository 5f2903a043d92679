/*
 * Renders the 18sp "Cancelar aposta ?" question text; needs no receiver scope.
 */
package bet.fabrica.loto

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val jbPuleCancelBetQuestion: @Composable () -> Unit = {
    Text("Cancelar aposta ?", fontSize = 18.sp)
}
