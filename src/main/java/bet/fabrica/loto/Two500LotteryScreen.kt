/*
 * Fetches this lottery's extractions from the remote API and shows them as tappable cards.
 * get2P500Contests runs the request on the IO dispatcher and turns every failure into an empty
 * list, so the screen cannot tell an error from having no data. Two500LotteryScreen reads the
 * token and operator from LocalAuth, starts the fetch, keeps the result in remembered state and
 * renders one ExtractionCardComponent per entry in a LazyColumn. Tapping a card clears the stored
 * hunches, stores the chosen extraction on the shared auth model and navigates to the hunch route.
 */
package bet.fabrica.loto

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Callers always get a list: the body on HTTP success, or an empty list when the body is null, the
 * status is unsuccessful or any exception is thrown.
 */
suspend fun get2P500Contests(token: String, operator: String): List<Two500Extraction> {
    return withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.get2P500Extractions(token, operator)

            if (response.isSuccessful) {
                response.body() ?: emptyList()
            } else {
                // The error body is printed to standard output rather than to the Android log.
                println("Erro na resposta: ${response.errorBody()?.string()}")
                emptyList()
            }
        } catch (e: Exception) {
            e.printStackTrace();
            // When the exception has no message, toString() logs the text "null".
            Log.d("ModalityPage-GetMod", e.message.toString())
            emptyList()

        }
    }
}

/**
 * The default argument is a fixed sample extraction, so the card can be called with no arguments.
 */
@Composable
fun ExtractionCardComponent(onClick: () -> Unit = {},extraction: Two500Extraction = Two500Extraction(
    13,
    "Sorte nossa",
    "13",
    "dezmilhar",
    5,
    "2025-12-20 20:00:00",
    false,
    false,
    "2.00",
    "500.00"
)) {
    // The modifier order is background, then padding, then clickable, so the 3dp outer border is
    // drawn green but does not react to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Green500, RoundedCornerShape(6.dp)
            )
            .padding(3.dp)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            Text(
                text = extraction.label,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        Spacer(modifier = Modifier.size(4.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // end_datetime is the value shown as the extraction time.
            Text(
                text = "Extração: ${formatDateTimeMin(extraction.end_datetime)}",
                style = MaterialTheme.typography.titleMedium
            )
        }

        Spacer(modifier = Modifier.size(4.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The amounts are strings. String.toFloat throws NumberFormatException on non-numeric
            // text; for example, "2.00" becomes 2.0f before formatting.
            Text(
                text = "Valor: ${formatCurrency(extraction.bet_amount.toFloat())}",
                style = MaterialTheme.typography.titleSmall
            )

            Text(
                text = "Prêmio: ${formatCurrency(extraction.award_amount.toFloat())}",
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}

@Composable
fun Two500LotteryScreen(controller: NavController? = null) {
    val context = LocalContext.current;
    val model = LocalAuth.current;
    // Collecting as state makes the screen recompose when the token flow emits.
    var userToken = model.user_token.collectAsState();
    var isTokenLoaded = model.isTokenLoaded.collectAsState();
    var extractions = remember { mutableStateOf<List<Two500Extraction>>(emptyList()) }
    var loaded = remember {mutableStateOf(false)}

    // Runs on entry and again if the token finishes loading later. The token and operator are read
    // when it starts. A successful fetch replaces the list in a single assignment.
    LaunchedEffect(isTokenLoaded.value) {
        val token = userToken.value
        // The operator is read once through .value and is not collected, so a later change to it
        // does not start a new fetch.
        val operator = model.operator.value
        extractions.value = get2P500Contests(token, operator)
        loaded.value = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = 10.dp,
                    vertical = 15.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The list starts empty, so this message shows while the first fetch runs as well as
            // after an empty or failed fetch.
            if (extractions.value.isEmpty()) {
                Text(
                    text = "Nenhuma extração disponível",
                    style = MaterialTheme.typography.titleSmall
                )
            }
            LazyColumn(
            ) {
                for (extraction in extractions.value) {
                    // Each item holds a card followed by its 10dp spacer, so the gap scrolls
                    // together with the card.
                    item {
                        // Hunches are dropped before the new contest is set. With a null
                        // controller the model is still updated, but no navigation happens.
                        ExtractionCardComponent(onClick = {
                            model.dropHunches()
                            model.set2P500Contest(extraction)
                            controller?.navigate("2p500-hunch")
                        }, extraction = extraction)
                        Spacer(modifier = Modifier.size(10.dp))
                    }
                }
            }
    }
    }
}
