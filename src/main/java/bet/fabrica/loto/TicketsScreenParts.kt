/*
 * Holds the Tickets screen's texts and button bodies as ready-made composable lambdas that screens
 * pass straight into slot parameters such as titles, icons and button contents. Values typed
 * RowScope.() -> Unit fit row-scoped slots like a Material 3 Button's content, while plain () ->
 * Unit values fit title or icon slots. None of them reads or holds state, so they can be used in
 * any order.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tickets-screen content kept as vals, so every caller shares one lambda instance.
 */
object TicketsScreenParts {

    internal val buyTicketTitle: @Composable () -> Unit = {
        Text(
            text = "Comprar Bilhete", fontSize = 18.sp
        )
    }

    /**
     * The leading 20 dp spacer keeps the label away from the start of the row;
     * payTicketButtonContent and newTicketButtonContent repeat the same gap.
     */
    internal val verifyButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(Modifier.size(20.dp))
        Text(
            text = "VERIFICAR", fontSize = 18.sp, fontWeight = FontWeight.SemiBold
        )
    }

    internal val payTicketButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(Modifier.size(20.dp))
        Text(
            text = "PAGAR BILHETE", fontSize = 18.sp, fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Lays out, in order along the row, a 20 dp gap, the plus icon, a 10 dp gap, then the label.
     */
    internal val newTicketButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.foundation.layout.Spacer(Modifier.size(20.dp))
        Icon(imageVector = Icons.Default.Add, contentDescription = "Add")
        androidx.compose.foundation.layout.Spacer(Modifier.size(10.dp))
        Text(
            text = "NOVO BILHETE", fontSize = 18.sp, fontWeight = FontWeight.SemiBold
        )
    }

    internal val menuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Menu, contentDescription = "Menu")
    }

    internal val ticketsTitle: @Composable () -> Unit = {
        Text(text = "Tickets")
    }

    internal val buyNowButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "COMPRAR AGORA", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
