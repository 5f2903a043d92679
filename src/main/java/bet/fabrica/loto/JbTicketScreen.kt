/*
 * Fetches one traditional ticket and shows it with a print action. JbTicketScreen reads the ticket
 * id, token, operator, settings and printer state from the AuthViewModel that LocalAuth provides.
 * A LaunchedEffect keyed on the id calls getJbTicket and stores the answer in remembered state, or
 * navigates home. Until both the ticket and appSettings exist, only AppLoader is drawn; after that
 * a scrolling column lists the header, each hunch, the gift number and the total under a fixed bar
 * of two buttons. The print button hands the shown ticket to handlePrintJbTicket, which picks the
 * printer by printerMode.
 */
package bet.fabrica.loto

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Yellow100
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The traditional ticket from the server; null when the call fails. */
suspend fun getJbTicket(token: String, id: Int, operator: String): JbTicket? = withContext(Dispatchers.IO) {
    try {
        // Retrofit's body() is null on a non-2xx reply, so a refused call gives null just as an
        // exception does.
        RetrofitClient.apiService.getJbTicket(token, operator, id).body()
    } catch (e: Exception) {
        // A null message is logged as the text "null".
        Log.d("JbTicketScreen", e.message.toString())
        null
    }
}

/**
 * "jb-ticket": the traditional ticket of AuthViewModel.jbTicketId, and its print. Without an id or
 * a ticket from the server it goes home.
 */
@Composable
fun JbTicketScreen(controller: NavController? = null) {
    val model = LocalAuth.current
    val context = LocalContext.current
    val appSettings by model.appSettings.collectAsState()
    val ticketId by model.jbTicketId.collectAsState()
    val token by model.user_token.collectAsState()
    val ticket = remember { mutableStateOf<JbTicket?>(null) }
    // Both printer helpers are built once with remember, not on each recomposition.
    val sunmi = remember { SunmiPrinter(context) }
    val positivo = remember { PositivoPrinterHelper(context) }

    // On the main thread, where it navigates once the server has answered.
    LaunchedEffect(ticketId) {
        // Navigation must run on the main thread; getJbTicket moves to IO by itself and resumes
        // here.
        withContext(Dispatchers.Main) {
            // With no id, the block navigates home and leaves without fetching.
            val id = ticketId ?: run { controller?.navigate("home"); return@withContext }
            // When the fetch fails, ticket stays null, so the loader shows until the home screen
            // takes over.
            ticket.value = getJbTicket(token, id, model.operator.value) ?: run { controller?.navigate("home"); return@withContext }
        }
    }

    // Read once into a local, so the null check below smart-casts it for the whole layout.
    val current = ticket.value
    // Returning early keeps the layout from composing with missing data; the print button's
    // appSettings!! depends on this check.
    if (current == null || appSettings == null) { AppLoader(); return }

    // The Box lets the button bar lie over the bottom of the scrolling column.
    Box(modifier = Modifier.fillMaxSize().background(Yellow100)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 25.dp, vertical = 15.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text("Bilhete: ${current.coupon}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text("Emitido: ${formatDateTime(current.created_at)}")
            Text("Ponto: ${current.seller_name}")
            Text("Cliente: ${current.client_name}")
            Spacer(Modifier.size(10.dp))
            Text("TRADICIONAL", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Each hunch starts with a divider, so a divider also separates the header from the
            // first hunch.
            for (hunch in current.hunches) {
                HorizontalDivider(thickness = 1.dp, color = Color.DarkGray, modifier = Modifier.padding(vertical = 8.dp))
                Text(hunch.lottery, fontWeight = FontWeight.SemiBold)
                Text("${formatDate(hunch.date)} ${hunch.extraction}")
                Text(hunch.market, fontWeight = FontWeight.SemiBold)
                // The numbers are joined by two spaces: ["1234", "5678"] shows as "1234  5678".
                Text(hunch.hunches.joinToString("  "), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The amount strings are read with toFloat, which needs a dot decimal: "2.50" and
                // "10.00" show as "R$ 2,50 = R$ 10,00" after the awards text.
                Text("${hunch.awards} a R$ ${formatCurrency(hunch.unit_amount.toFloat())} = R$ ${formatCurrency(hunch.bet_amount.toFloat())}")
            }
            // The gift block appears only when the gift number is non-null and not blank.
            current.gift_number?.takeIf { it.isNotBlank() }?.let {
                HorizontalDivider(thickness = 1.dp, color = Color.DarkGray, modifier = Modifier.padding(vertical = 8.dp))
                Text("Milhar brinde: $it", fontWeight = FontWeight.SemiBold)
            }
            HorizontalDivider(thickness = 1.dp, color = Color.DarkGray, modifier = Modifier.padding(vertical = 8.dp))
            Text("TOTAL: R$ ${formatCurrency(current.bet_amount.toFloat())}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The 90.dp spacer lets the last lines scroll clear of the 60.dp button bar.
            Spacer(Modifier.size(90.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Button(
                onClick = { navigateHome(controller) },
                modifier = Modifier.weight(1f).height(60.dp),
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green500)
            ) { Text("INICIO", color = Color.White, fontWeight = FontWeight.Bold) }
            Button(
                onClick = { handlePrintJbTicket(context, model, sunmi, positivo, current, appSettings!!) },
                modifier = Modifier.weight(1f).height(60.dp),
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green600)
            ) { Text("IMPRIMIR", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    }
}

/** Prints on the printer of printerMode: the Sunmi or Positivo service, or the chosen ESC/POS one. */
private fun handlePrintJbTicket(
    context: Context,
    model: AuthViewModel,
    sunmi: SunmiPrinter,
    positivo: PositivoPrinterHelper,
    ticket: JbTicket,
    settings: AppSettings
) {
    // Modes are matched as exact strings; any other value prints nothing and shows no message.
    when (model.printerMode.value) {
        "esc/pos" -> if (model.hasPrinterAddress.value) {
            PrinterJava().printJbTicket(model.printerAddress.value, ticket, settings)
        } else {
            Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
        }
        "sunmi", "positivo" -> if (model.printerOnWork.value) {
            // Sunmi and Positivo share the printerOnWork flag; a tap while it is set only shows
            // this toast.
            Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
        } else {
            // The flag is raised before the print call and lowered as soon as that call returns,
            // on the click's thread.
            model.setPrinterWork(true)
            // Sunmi prints through its printJbPule method, Positivo through printJbTicket.
            if (model.printerMode.value == "sunmi") sunmi.printJbPule(ticket, settings)
            else positivo.printJbTicket(ticket, settings)
            model.setPrinterWork(false)
        }
    }
}
