/*
 * Emits a placeholder entry for a lazy list. It shows a message when the given list of pule items
 * is empty, and adds a spacer in every case.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import bet.fabrica.loto.ui.theme.Gray400

class FbPuleEmptyItemContent(
    private val items: List<JbPuleItem>
) {
    /**
     * Declared as an extension on LazyItemScope, so Content can only be called from inside a lazy
     * list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        if (items.isEmpty()) {
            Text(
                text = "Nenhuma aposta na pule.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 30.dp),
                color = Gray400,
                fontSize = 16.sp
            )
        }
        // Sits outside the if, so the 10 dp gap appears even when items is non-empty.
        Spacer(modifier = Modifier.size(10.dp))
    }
}
