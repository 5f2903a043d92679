/*
 * Supplies labels, an empty placeholder and button bodies as stored composable lambdas, passed
 * into the slot parameters of fields and buttons.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChangeCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Two500HunchScreenParts {

    internal val extractionLabel: @Composable () -> Unit = { Text(text = "Extração:") }

    internal val amountLabel: @Composable () -> Unit = { Text(text = "Valor:") }

    /**
     * Renders nothing; it fills a composable slot that requires content when nothing should appear
     * there.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * Puts the text first and the swap icon after a 15 dp spacer, the reverse of the
     * icon-then-label order in newTicketButtonContent.
     */
    internal val changeButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Trocar")
        Spacer(Modifier.size(15.dp))
        Icon(imageVector = Icons.Filled.ChangeCircle, contentDescription = "Trocar")
    }

    internal val addButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "ADICIONAR", fontSize = 18.sp, fontWeight = FontWeight.SemiBold
        )
    }

    internal val advanceButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "AVANÇAR", fontSize = 18.sp, fontWeight = FontWeight.SemiBold
        )
    }
}
