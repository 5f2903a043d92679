/*
 * Stores the PIN validation screen's labels, trailing icons and search button label as composable
 * lambdas for use in field and button slots.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.ContentPasteGo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ValidatePinScreenParts {

    internal val modalityLabel: @Composable () -> Unit = { Text(text = "Modalidade:", fontSize = 18.sp) }

    /**
     * The second positional argument of Icon is its content description, which accessibility
     * services read.
     */
    internal val selectDateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown, "Select date"
        )
    }

    internal val pinLabel: @Composable () -> Unit = { Text(text = "PIN:", fontSize = 18.sp) }

    internal val pasteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.ContentPasteGo, "Colar"
        )
    }

    /**
     * Takes its style from MaterialTheme.typography.bodyLarge rather than a fixed 18 sp, so it
     * follows whatever theme encloses the caller.
     */
    internal val searchButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "BUSCAR", style = MaterialTheme.typography.bodyLarge
        )
    }
}
