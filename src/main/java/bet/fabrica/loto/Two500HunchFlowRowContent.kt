/*
 * Renders each string in hunches as a large, extra-bold Text inside a FlowRow, so the hunches wrap
 * across lines as space runs out.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class Two500HunchFlowRowContent(
    val hunches: MutableState<List<String>>,
) {
    /**
     * As an extension operator on FlowRowScope, this can only run inside a FlowRow content block;
     * reading hunches.value during composition recomposes the row whenever the list is replaced,
     * and an empty list renders nothing.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        hunches.value.forEach {
            Text(text = it, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
