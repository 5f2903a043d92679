/*
 * Loads the operator's regulation text and shows it with a print action. A LaunchedEffect runs
 * getRegulation once on entry and fills a remembered nullable string. Until that string is
 * non-null, the screen shows the header and AppLoader; after that it shows a scrolling text area
 * above a green 60.dp IMPRIMIR bar. A tap on the bar passes the text to handlePrintRegulation,
 * together with the collected printer mode, connection flag, address and settings.
 */
package bet.fabrica.loto

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null on a non-2xx response or on any exception; the screen then keeps its loader.
 */
suspend fun getRegulation(token: String, operator: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.getRegulation(token, operator)
            // A 2xx reply without a body also gives null, as does a non-2xx reply.
            if (response.isSuccessful) response.body()?.regulation else null
        } catch (e: Exception) {
            Log.d("Regulation", e.message.toString())
            null
        }
    }
}

@Composable
fun RegulationScreen(controller: NavController? = null) {
    val context = LocalContext.current
    val model = LocalAuth.current
    val userToken by model.user_token.collectAsState()
    val operator by model.operator.collectAsState()
    val appSettings by model.appSettings.collectAsState()
    val printerHasConn by model.hasPrinterAddress.collectAsState()
    val printerModeType by model.printerMode.collectAsState()
    val printerAddress by model.printerAddress.collectAsState()
    // The printer helpers are created once per screen with remember.
    val printer = remember { SunmiPrinter(context) }
    val pos = remember { PositivoPrinterHelper(context) }
    // Declared with by so the effect can assign it; because it is delegated, it cannot be
    // smart-cast, which is why the !! below is needed.
    var regulation by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the fetch runs once per entry; a later change of token or operator does not
    // reload it.
    LaunchedEffect(Unit) {
        regulation = getRegulation(userToken, operator)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenHeader(controller, "REGULAMENTO")
            // Null covers both a fetch still running and one that failed, so both show the loader.
            if (regulation == null) {
                AppLoader()
            } else {
                // Weight 1f gives the text all the height left between the header and the print
                // bar, so the bar stays on screen and only the text scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(15.dp)
                ) {
                    Text(regulation!!)
                }
                // BOTAO DE IMPRIMIR
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Green500)
                        .height(60.dp)
                        .clickable {
                            // Inside, only the busy flag is read from the model; the other printer
                            // values come in as arguments.
                            handlePrintRegulation(
                                printerModeType,
                                printerHasConn,
                                appSettings,
                                printerAddress,
                                context,
                                model,
                                printer,
                                pos,
                                regulation!!
                            )
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        "IMPRIMIR",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Prints the rules on the printer of printerMode, as the ticket screens do: esc/pos needs a
 * selected printer, Sunmi and Positivo share the printerOnWork busy flag.
 */
private fun handlePrintRegulation(
    printerModeType: String?,
    printerHasConn: Boolean?,
    appSettings: AppSettings?,
    printerAddress: String?,
    context: Context,
    model: AuthViewModel,
    printer: SunmiPrinter,
    pos: PositivoPrinterHelper,
    regulation: String,
) {
    // esc/pos is tested first; every other mode, null included, goes on to the busy check.
    if (printerModeType == "esc/pos") {
        if (printerHasConn == true) {
            // With a printer selected but no settings, nothing prints and no toast is shown.
            if (appSettings != null) {
                PrinterJava().printRegulation(printerAddress, regulation, appSettings)
            }
        } else {
            Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
        }
    } else if (model.printerOnWork.value) {
        Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
    } else {
        // The flag wraps the print call and is cleared as soon as that call returns.
        model.setPrinterWork(true)
        if (printerModeType == "sunmi") {
            // Sunmi receives appSettings even when it is null; Positivo is called only with
            // non-null settings.
            printer.printRegulation(appSettings, regulation)
        } else if (printerModeType == "positivo" && appSettings != null) {
            pos.printRegulation(appSettings, regulation)
        }
        // A mode that is neither sunmi nor positivo reaches this line without printing anything.
        model.setPrinterWork(false)
    }
}
