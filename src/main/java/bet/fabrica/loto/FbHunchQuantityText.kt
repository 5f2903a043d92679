package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the hunch quantity button: shows the current quantity.
internal fun fbHunchQuantityText(quantity: Int): @Composable RowScope.() -> Unit = {
    Text(quantity.toString())
}
