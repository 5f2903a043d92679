/*
 * Builds the results menu as a full white screen with a header and two green tappable options,
 * separated by a 12dp gap. The traditional option calls clearResultSelection on the auth model
 * before navigating to "result-dates", while the other option goes straight to "results". With a
 * null controller, taps do nothing beyond that clear call.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import bet.fabrica.loto.ui.theme.Green500

@Composable
fun ResultMenuScreen(controller: NavController? = null) {
    val model = LocalAuth.current
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.TopStart
    ) { Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenHeader(controller, "RESULTADOS")
        Column(modifier = Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The clear call runs inside the click handler, only on a tap, never on recomposition,
            // and always before navigate.
            ResultMenuOption("TRADICIONAL", "Escolha o dia e as extra\u00e7\u00f5es") { model.clearResultSelection(); controller?.navigate("result-dates") }
            Spacer(Modifier.size(12.dp))
            ResultMenuOption("OUTRAS MODALIDADES", "Resultados por modalidade e dia") { controller?.navigate("results") }
        } } }
}

@Composable
fun ResultMenuOption(label: String, hint: String, onClick: () -> Unit) {
    // The clickable modifier sits before padding, so the whole 80dp green box, padding included,
    // accepts taps.
    Column(
        modifier = Modifier.fillMaxWidth().height(80.dp).background(Green500).clickable(onClick = onClick).padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) { androidx.compose.material3.Text(text = label, style = MaterialTheme.typography.titleSmall)
        // The hint is dimmed to 65% black so it reads as secondary to the label.
        androidx.compose.material3.Text(text = hint, color = Color.Black.copy(alpha = 0.65f), fontSize = 13.sp)
    }
}
