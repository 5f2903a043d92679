/*
 * Lazy-list item that shows the load error or a default message only while the draw list is empty.
 * A 10dp spacer follows the message in every case.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bet.fabrica.loto.ui.theme.Gray400

private class EmptyDrawsItem(
    val draws: MutableState<List<JbResultDraw>>,
    val loadError: MutableState<String?>
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when the inputs are unchanged
        if (!(changed and 81 == 16 && composer.skipping)) {
            // Puts the conditional text in its own group, so showing or hiding it does not disturb
            // the slot layout of the spacer after it.
            composer.startReplaceGroup(937795570)
            if (draws.value.isEmpty()) {
                // A non-null load error takes precedence over the default message. For example, an
                // empty list with an error set shows the error text.
                val text = loadError.value ?: "Nenhum resultado para as extrações escolhidas."
                Text(
                    text = text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 30.dp),
                    color = Gray400,
                    fontSize = 16.sp
                )
            }
            composer.endReplaceGroup()
            // Sits outside the group and the emptiness check, so the gap is always there.
            Spacer(modifier = Modifier.size(10.dp))
        } else {
            composer.skipToGroupEnd()
        }
    }
}
