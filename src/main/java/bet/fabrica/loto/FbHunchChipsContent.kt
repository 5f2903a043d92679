package bet.fabrica.loto

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// One removable chip per hunch of the current bet.
@OptIn(ExperimentalLayoutApi::class)
internal fun fbHunchChipsContent(
    fbBet: State<FbBetState>,
    authViewModel: AuthViewModel
): @Composable FlowRowScope.() -> Unit = {
    for (hunch in fbHunches(fbBet)) {
        // Each chip's lambda captures that iteration's hunch, so fbHunchRemove receives exactly the
        // tapped chip's hunch.
        FbHunchChip(hunch, { fbHunchRemove(authViewModel, hunch) })
    }
}
