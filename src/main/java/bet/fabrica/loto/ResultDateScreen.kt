/*
 * Lists the last RESULT_DAYS calendar days, newest first, and shows them as a tappable list.
 * generateResultDateList walks a Calendar backwards one day per pass and gives each day a
 * yyyy-MM-dd id and a dd/MM/yyyy label. ResultDateScreen keeps that list across recompositions
 * and, on a tap, navigates to a route built from the chosen id.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import bet.fabrica.loto.ui.theme.Gray200

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Counts today as well, so with 15 the oldest entry is 14 days before today.
 */
const val RESULT_DAYS = 15

fun generateResultDateList(): List<KeyValueItem> {
    // The id pattern is digits only, so it can be placed in a route; only the label uses the
    // Brazilian locale.
    val dateDataFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val dateLabelFormat = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
    val calendar = Calendar.getInstance()

    var list = listOf<KeyValueItem>()

    for (i in 0 until RESULT_DAYS) {
        // The date is read before the calendar is stepped back, so the first entry is today.
        val date = calendar.time
        val datePretty = dateLabelFormat.format(date)

        // Index 0 gets the today prefix and index 1 the yesterday prefix; every later day shows
        // only its date.
        val label = when (i) {
            0 -> {
                "Hoje · $datePretty"
            }
            1 -> {
                "Ontem · $datePretty"
            }
            else -> {
                datePretty
            }
        }

        list += KeyValueItem(
            id = dateDataFormat.format(date),
            label = label
        )

        // Calendar.add adjusts month and year as well, so stepping back from the first day of a
        // month lands on the last day of the previous one.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
    }

    return list
}

@Composable
fun ResultDateScreen(controller: NavController? = null) {
    // The list is built once and is not rebuilt if the screen stays open past midnight.
    val list = remember { generateResultDateList() }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenHeader(controller, "ESCOLHA O DIA")
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp)) {
                // Each id is a distinct day, so it works as a stable key. A tap opens
                // result-extractions/<id> and does nothing when controller is null. The vertical
                // padding comes before the background, which leaves a gap between rows, and the
                // 16dp after clickable pads inside the tap area.
                items(list, key = { it.id }) { result ->
                    Row(modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(Gray200)
                        .clickable(onClick = {
                            controller?.navigate("result-extractions/${result.id}")
                        })
                        .padding(16.dp)
                        , horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(text = result.label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Abrir", modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}
