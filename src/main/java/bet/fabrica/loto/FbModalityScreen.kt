/*
 * Shows the modalities fetched for the current user token and operator as a tappable list, with a
 * loader until the fetch finishes. The auth model from LocalAuth holds the shared bet state:
 * tapping a row writes the chosen modality into it through handleSelect and then opens the hunches
 * route. The fetch runs on first composition, and the list renders only after it has completed.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400

@Composable
fun FbModalityScreen(controller: NavController? = null) {
    val model = LocalAuth.current
    val userToken = model.user_token.collectAsState()
    val modalities = remember { mutableStateOf(listOf<JbModality>()) }
    val loaded = remember { mutableStateOf(false) }

    // A constant key runs this once per entry into composition, so recompositions do not fetch
    // again.
    LaunchedEffect(true) {

        // Token and operator are read once, when the effect starts, so later changes to either do
        // not trigger a new fetch.
        modalities.value = getJbModalities(
            userToken.value,
            model.operator.value
        )

        loaded.value = true

    }

    // Returning early keeps the empty starting list from showing the "no modality" message before
    // the fetch ends.
    if (!loaded.value) { AppLoader(); return }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
    ) {

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Marks this screen as step 1 and passes the controller, which may be null.
            FbStepHeader(navController = controller, step = 1)

            LazyColumn(modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 15.dp)) {

                // The clickable sits between the two paddings, so the 4dp vertical gap stays
                // outside the grey tap area and the 14dp inner padding stays inside it.
                items(modalities.value) { modality ->

                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(Gray200)
                        .clickable(onClick = { handleSelect(model, controller, modality) })
                        .padding(14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        Text(
                            text = modality.name,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )

                    }

                }

                // This trailing item is always added but draws text only when the fetch returned
                // no modalities.
                item {

                    if (modalities.value.isEmpty()) {

                        Text(
                            text = "Nenhuma modalidade disponível.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 30.dp),
                            color = Gray400,
                            fontSize = 16.sp
                        )

                    }

                }

            }

        }

    }

}

/**
 * Receives the shared auth model and the tapped modality from a row's click handler.
 */
private fun handleSelect(
    model: AuthViewModel,
    controller: NavController?,
    modality: JbModality
) {

    // Picking a modality, even the one already chosen, clears award and hunches, so nothing chosen
    // under an earlier modality carries into the next step.
    model.updateFbBet { prev -> prev.copy(
        modality = modality,
        selected_award = null,
        hunches = listOf()
    ) }

    // With a null controller, as in the default, the bet is still updated but nothing navigates.
    controller?.navigate("fb-hunches")

}
