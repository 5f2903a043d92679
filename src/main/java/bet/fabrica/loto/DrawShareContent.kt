/*
 * Renders the share view for one day's draws. It reads the current list from the mutable state on
 * each run, so a change to that state causes recomposition with the new list.
 */
package bet.fabrica.loto

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

private class DrawShareContent(
    val dayLabel: String,
    val draws: MutableState<List<JbResultDraw>>
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when the inputs are unchanged
        if (!(changed and 11 == 2 && composer.skipping)) {
            ResultDrawShareContent(
                dayLabel,
                draws.value,
                null,
                composer,
                64,
                4
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
