/*
 * Builds the sell menu from the auth view model's settings. An effect filters the settings into
 * the model's modalities list, and the screen draws one green tile per entry in that list. Each
 * tile's tap picks the next route.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500

/**
 * What this seller may sell: the available modalities whose module the settings enable. The
 * lottery opens the 2p500 contests, the traditional bet the first step of its flow.
 */
@Composable
fun SelectModalityScreen(controller: NavController? = null) {
    val model = LocalAuth.current
    val appSettings by model.appSettings.collectAsState()
    val modalities by model.modalities.collectAsState()

    // Keyed on appSettings, so it reruns whenever a new settings value arrives. A null value
    // returns early and leaves the previously stored list as it was.
    LaunchedEffect(appSettings) {
        val settings = appSettings ?: return@LaunchedEffect
        // For example, if modules holds only "traditional", every other available modality is
        // dropped from the list.
        model.setModalities(settings.available_modalities.filter { settings.modules.contains(it.id) })
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenHeader(controller, "VENDER")
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
            // Reads the list stored in the model rather than the settings themselves. Before the
            // first setModalities call, or when nothing passes the filter, only the header is
            // drawn.
            for (modality in modalities) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .background(Green500)
                        .clickable {
                            // Any id other than "traditional" goes to the 2p500 route, and with a
                            // null controller a tap does nothing.
                            controller?.navigate(if (modality.id == "traditional") "fb-lotteries" else "2p500-lottery")
                        }
                        .padding(horizontal = 15.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(text = modality.name, style = MaterialTheme.typography.titleSmall)
                }
                Spacer(Modifier.size(12.dp))
            }
        }
    }
}
