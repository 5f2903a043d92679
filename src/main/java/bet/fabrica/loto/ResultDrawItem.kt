/*
 * Renders one draw from a results list as a gray card with the draw label, one row per prize and a
 * print button. The class is built once with the draw list, the printer helpers, a coroutine scope
 * and State holders for settings and printer choice. A lazy list then invokes it once per index.
 * Each call looks up its draw by index, and only draw data is read while composing. Clicking the
 * button passes that draw and every held dependency to resultDrawPrint, which handles printing.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import bet.fabrica.loto.ui.theme.ColorPending
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green600

import kotlinx.coroutines.CoroutineScope

// One lazy list entry of the result screen: a draw with its prizes and a print button.
class ResultDrawItem(
    private val items: List<JbResultDraw>,
    private val appSettings: State<AppSettings>,
    private val authViewModel: AuthViewModel,
    private val context: Context,
    private val printerMode: State<String>,
    private val hasPrinterAddress: State<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val sunmiPrinter: SunmiPrinter,
    private val positivoPrinter: PositivoPrinterHelper,
    private val printerJava: PrinterJava,
    private val printerAddress: State<String>
) {
    /**
     * Called with operator syntax for each lazy list index, so the card shown depends only on
     * items and the given index.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie in 0 until items.size, and any other value throws
        // IndexOutOfBoundsException, so the lazy list's item count has to match items.size.
        val draw = items[index]
        // The first padding adds 6dp outside the gray background to separate cards, and the second
        // adds 12dp inside it around the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .background(Gray200)
                .padding(12.dp)
        ) {
            Text(draw.label, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(6.dp))
            // When the prize list is empty, this note is shown, and the isNotEmpty check below
            // also leaves out the print button.
            if (draw.items.isEmpty()) {
                Text("Prêmios ainda não publicados.", color = Gray400, fontSize = 15.sp)
            }
            for (prize in draw.items) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(prize.position, color = ColorPending, fontSize = 16.sp)
                    Spacer(Modifier.size(10.dp))
                    // The prize result is displayed through resultNumber rather than as the raw
                    // value.
                    Text(resultNumber(prize.result), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.size(10.dp))
                    // Builds the group label from group and animal, so group "5" with animal
                    // "gato" becomes "G.5  GATO", with two spaces before the name.
                    Text(
                        "G." + prize.group + "  " + prize.animal.uppercase(),
                        color = Color.DarkGray,
                        fontSize = 16.sp
                    )
                }
            }
            // Printing is offered only for draws that have prizes, which is the opposite of the
            // empty case above.
            if (draw.items.isNotEmpty()) {
                Spacer(Modifier.size(10.dp))
                // The State holders go to resultDrawPrint as they are. Their values are never read
                // during composition, so printer setting changes don't recompose this entry.
                Button(
                    onClick = {
                        resultDrawPrint(
                            draw = draw,
                            appSettings = appSettings,
                            authViewModel = authViewModel,
                            context = context,
                            printerMode = printerMode,
                            hasPrinterAddress = hasPrinterAddress,
                            scope = coroutineScope,
                            sunmiPrinter = sunmiPrinter,
                            positivoHelper = positivoPrinter,
                            printerJava = printerJava,
                            printerAddress = printerAddress
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Green600)
                ) {
                    Text("Imprimir")
                }
            }
        }
    }
}
