/*
 * Renders the body of an add-more dialog as three tappable options in a top-aligned column. Each
 * option calls handleAddMore with the same dialog state, view model and navigation controller, and
 * differs only in the step constant and route string it passes.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

// ─── Add More Options ───────────────────────────────────

class FbPuleAddMoreContent(
    private val dialogAddMore: MutableState<Boolean>,
    private val authViewModel: AuthViewModel,
    private val navController: NavController
) {
    /**
     * Runs only inside composition. The constructor fields are captured by the option lambdas and
     * used when an option is tapped.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            FbAddMoreOption("Outra colocação", "Mantém os mesmos palpites") {
                // Each option pairs a step constant with a route string. Keep the two in step when
                // adding or changing an option, because handleAddMore receives both.
                handleAddMore(dialogAddMore, authViewModel, navController, FB_STEP_AWARDS, "fb-awards")
            }
            FbAddMoreOption("Outra modalidade", "Mantém as mesmas loterias") {
                handleAddMore(dialogAddMore, authViewModel, navController, FB_STEP_MODALITIES, "fb-modalities")
            }
            FbAddMoreOption("Outra loteria", "Começa uma aposta do zero") {
                handleAddMore(dialogAddMore, authViewModel, navController, FB_STEP_LOTTERY, "fb-lotteries")
            }
        }
    }
}
