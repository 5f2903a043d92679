/*
 * Builds the settings screen: a header with a back button and title over a divider, then two
 * settings rows. The current bet format id and the accent-stripping flag are read from the model
 * in LocalAuth with collectAsState, and changes are written back through the model's save methods.
 * The screen keeps no local copy of either value, so a changed setting shows only once the model's
 * state emits it. SettingItem puts a control below its label and description, while SettingToggle
 * puts a switch beside them.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray400

/**
 * These ids are what saveTraditionalBetFormat stores and what the screen matches against the
 * model's traditionalBetFormat value; the second string of each pair is only the label shown.
 */
const val TRADITIONAL_BET_FORMAT_DEFAULT = "default"
const val TRADITIONAL_BET_FORMAT_FB = "fb"

/**
 * Order matters: the first entry is the fallback when the stored id matches no entry.
 */
fun generateTraditionalBetFormats() = listOf(
    KeyValueItem(TRADITIONAL_BET_FORMAT_DEFAULT, "Padrão"),
    KeyValueItem(TRADITIONAL_BET_FORMAT_FB, "FB"),
)

/**
 * Used for controls too wide to sit beside the text; content goes below the description after an
 * 8dp gap and gets the column's full width.
 */
@Composable
fun SettingItem(
    label: String,
    description: String,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(description, color = Gray400, fontSize = 13.sp)
        Spacer(modifier = Modifier.size(8.dp))
        content()
    }
}

@Composable
fun SettingToggle(
    label: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text whatever width the spacer and switch leave, so long
        // descriptions wrap instead of pushing the switch off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(description, color = Gray400, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.size(10.dp))
        // The switch shows only the passed checked value; a tap reaches onCheckedChange, and the
        // new position appears only after the caller's value changes.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun SettingsScreen(
    controller: NavController? = null,
) {
    val model = LocalAuth.current
    // Remember keeps one list across recompositions instead of rebuilding it on every state
    // change.
    val traditionalBetFormats = remember { generateTraditionalBetFormats() }
    // Without an initial value, collectAsState needs a StateFlow, so this starts from its current
    // value and recomposes on each new emission.
    val selectedTraditionalBetFormatId by model.traditionalBetFormat.collectAsState()
    val printerStripAccentsEnabled by model.printerStripAccents.collectAsState()
    // Falls back to the first format when the stored id is unknown
    val selectedTraditionalBetFormat = traditionalBetFormats.firstOrNull {
        it.id == selectedTraditionalBetFormatId
    } ?: traditionalBetFormats.first()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    )
    {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = {
                        controller?.popBackStack();
                    }
                ) {
                    arrowIcon()
                }
                Text(
                    text = "CONFIGURAÇÕES",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            HorizontalDivider(color = Gray400)

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SettingItem(
                    label = "Formato da aposta tradicional",
                    description = "Modelo usado ao registrar apostas do jogo tradicional."
                ) {
                    // Select receives the current label, the options and a callback; the chosen
                    // item's id is saved, and the shown label updates through the collected state.
                    Select(
                        selectedTraditionalBetFormat.label,
                        traditionalBetFormats,
                        Modifier.fillMaxWidth()
                    ) {
                        model.saveTraditionalBetFormat(it.id)
                    }
                }
                SettingToggle(
                    label = "Remover acentos na impressão",
                    description = "Troca acentos e caracteres especiais por equivalentes simples, " +
                        "para impressoras que não reconhecem a acentuação.",
                    checked = printerStripAccentsEnabled
                ) { enabled ->
                    model.savePrinterStripAccents(enabled)
                }
            }
        }
    }
}
