/*
 * Shows a seller's cashier summary and lets the user share or print it. The cashier is fetched
 * from the API once the auth model reports its token state. The result is kept in screen state,
 * with `onRequest` driving a loading dialog while the request runs. The modules enabled in the app
 * settings build the radio list that chooses between the "loto" and "traditional" figures. That
 * same choice decides which set of fields is drawn on screen, put into the shared bitmap and sent
 * to whichever printer mode is configured.
 */
package bet.fabrica.loto

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Yellow100
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the cashier from the API, or null when the response is not successful or the call
 * throws, so callers only need to check for null. The token and operator are passed through
 * unchanged, including when they are null.
 */
suspend fun loadSellerCashier(token: String?, operator: String?): Cashier? {
    // Runs the network call on the IO dispatcher, then hands the result back to the caller's
    // coroutine context, so callers on the main thread can use it directly.
    return withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.loadCashier(
                token = token,
                operator = operator
            )
            // A non-2xx status becomes null rather than an exception. Retrofit can also give a
            // null body on success, which reaches the caller as null too.
            if (response.isSuccessful) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            // Every exception ends up here, including network and parsing failures. It is only
            // logged at debug level and then turned into the same null as an HTTP failure.
            Log.d("ValidateToken", "${e.message}")
            null
        }
    }
}

/**
 * Formats the current time as day/month/year with a 24-hour clock, using the device's default
 * locale. A new SimpleDateFormat is built on each call because that class is not thread-safe to
 * share.
 */
fun getCurrentDateTime(): String {
    return SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
}

// Compose UI
@Composable
fun CasherShareContent(option: String, cashier: Cashier, datetime: String, modifier: Modifier = Modifier){
    // Draws the fixed-colour layout that `generateBitmap` renders for sharing, separate from the
    // on-screen panels. It uses black text on Yellow100 so the image looks the same whatever the
    // screen theme is.
    Column(modifier = modifier.background(Yellow100).padding(16.dp).fillMaxWidth()) {
        // Only the exact id "traditional" picks the traditional heading. Any other value,
        // including "loto" or the empty id of an unset selection, falls through to the lottery
        // version.
        if(option == "traditional"){
            Text("Caixa: TRADICIONAL", color = Color.Black, fontSize = 20.sp)
        }else{
            Text("Caixa: LOTERIAS", color = Color.Black, fontSize = 20.sp)
        }
        Text("Ponto: ${cashier.username}", color = Color.Black, fontSize = 20.sp)

        Text(datetime, color = Color.Black, fontSize = 20.sp)
        Spacer(modifier = Modifier.height(5.dp))
        HorizontalDivider(thickness = 1.dp, color = Color.Black)
        Spacer(modifier = Modifier.height(5.dp))

        // Repeats the same check as the heading, so the heading and the figures always come from
        // the same group of fields.
        if(option == "traditional"){
            // Each amount is converted to Float before it reaches formatCurrency. The label and
            // value sit in one Text, separated by spaces, because this layout has no Row
            // alignment.
            Text("Em aberto:    ${formatCurrency(cashier.traditional_opened_entries.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Entrada:    ${formatCurrency(cashier.traditional_entries.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Saida:    ${formatCurrency(cashier.traditional_outputs.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Comissão:    ${formatCurrency(cashier.traditional_commission.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Lançamento:    ${formatCurrency(cashier.traditional_releases.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Spacer(modifier = Modifier.height(16.dp))
            Text("Total:    ${formatCurrency(cashier.traditional_total.toFloat())}", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(16.dp))
        }else{
            // The else branch shows the loto_* fields. Its labels and spacing mirror the
            // traditional block.
            Text("Em aberto:    ${formatCurrency(cashier.loto_opened_entries.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Entrada:    ${formatCurrency(cashier.loto_entries.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Saida:    ${formatCurrency(cashier.loto_outputs.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Comissão:    ${formatCurrency(cashier.loto_commission.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Text("Lançamento:    ${formatCurrency(cashier.loto_releases.toFloat())}", color = Color.Black, fontSize = 20.sp)
            Spacer(modifier = Modifier.height(16.dp))
            Text("Total:    ${formatCurrency(cashier.loto_total.toFloat())}", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Composes the cashier screen. `controller` is nullable with a default, so the screen can be
 * composed without navigation, and then only the "VER POR DATA" link does nothing.
 */
@Composable
fun CashierScreen(controller: NavController? = null) {
    // The auth model supplies the token, operator, settings and printer configuration, and the
    // shared printer-busy flag used by the print button.
    val model = LocalAuth.current
    val context = LocalContext.current
    val userToken = model.user_token.collectAsState()
    val appSettings = model.appSettings.collectAsState()
    // remember fixes the on-screen timestamp at the first composition, while the share action
    // calls getCurrentDateTime again. The shared image can therefore show a later time than the
    // screen.
    val dateTime = remember { getCurrentDateTime() }
    val isTokenLoaded = model.isTokenLoaded.collectAsState()
    val hasPrinterAddress = model.hasPrinterAddress.collectAsState()
    val printerAddress = model.printerAddress.collectAsState()
    val printerMode = model.printerMode.collectAsState()
    // Holds null until the load finishes or when it fails. Every panel and every print path checks
    // this before touching the fields.
    val cashier = remember { mutableStateOf<Cashier?>(null) }
    // Set to true only while the LaunchedEffect below is waiting for the API, and it drives the
    // DialogLoader.
    val onRequest = remember { mutableStateOf(false) }
    val printerJava = PrinterJava()
    // The Sunmi and Positivo helpers are remembered so the same instance, built with this context,
    // is reused across recompositions.
    val sunmiPrinter = remember{ SunmiPrinter(context = context) }
    val positivoPrinter = remember{ PositivoPrinterHelper(context) }

    // The remembered list is never modified in place. The `+` below creates a new list each time,
    // so every recomposition rebuilds the options from an empty start, and settings changes are
    // picked up without adding duplicates.
    var list = remember{ mutableListOf<KeyValueItem>()}

    // Until the settings arrive, the list stays empty and no radio buttons are drawn.
    if(appSettings.value !== null){
        if(appSettings.value!!.modules.contains("loto")){
            // "loto" is added before "traditional", so when both modules are enabled the lottery
            // option comes first and is the default selection.
            list = (list + KeyValueItem(id = "loto", "Loteria")).toMutableList()
        }

        if(appSettings.value!!.modules.contains("traditional")){
            list = (list + KeyValueItem(id = "traditional", "Tradicional")).toMutableList()
        }
    }

    // With an empty list (appSettings not loaded yet, or enabling neither "loto" nor
    // "traditional") nothing is selected, and the first item is chosen once the list fills.
    // remember keeps that choice, so a later change to the settings does not move the selection.
    val selectedOption = remember(list.isEmpty()){ mutableStateOf(list.getOrElse(0) { KeyValueItem("", "") }) }

    // Runs on first composition and again each time isTokenLoaded changes value. Each run reads
    // the token and operator as they are at that moment, so a run that starts before the token is
    // ready can fail and be replaced by the next one.
    LaunchedEffect(isTokenLoaded.value) {
        onRequest.value = true
        // Suspends until loadSellerCashier returns. Assigning the result replaces any cashier
        // shown before, including with null.
        cashier.value = loadSellerCashier(userToken.value, model.operator.value)
        println(cashier.value)
        // A failed load leaves the screen without panels and shows this message. The same text
        // appears for HTTP errors and for exceptions.
        if (cashier.value == null) Toast.makeText(context, "Ocorreu um erro ao carregar o caixa", Toast.LENGTH_SHORT).show()
        // Cleared after the result is stored, so the loader disappears in the same recomposition
        // that shows the new data.
        onRequest.value = false
    }

    // The dialog is composed alongside the screen rather than replacing it, so the layout below
    // stays in place while loading.
    if(onRequest.value){
        DialogLoader()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 15.dp)
                .padding(top = 20.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ){
                // Draws one radio button per enabled module in list order. With no enabled modules
                // this row is empty and the screen shows no panels.
                list.forEach { item ->

                    Row(
                        modifier = Modifier.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selection is compared by id, not by object identity. An item rebuilt on
                        // a later recomposition still matches the stored selection.
                        val isSelected = item.id == selectedOption.value.id

                        RadioButton(
                            selected = isSelected,
                            onClick = {
                                selectedOption.value = item
                            }
                        )
                        Text(text = item.label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.size(15.dp))

                Column(){


                    // A panel needs both a matching selection and a loaded cashier. With the empty
                    // default id, or while the cashier is null, neither panel is drawn.
                    if(selectedOption.value.id == "traditional" && cashier.value !== null){
                        Text("Caixa - Tradicional", color = Color.DarkGray, fontSize = 16.sp)
                        Text(dateTime, color = Color.DarkGray, fontSize = 14.sp)

                        Spacer(Modifier.size(15.dp))

                        Column(modifier = Modifier.fillMaxWidth().border(
                            border = BorderStroke(2.dp, color = Color.Gray),
                        ).padding(10.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {

                                Text("Em aberto:", color = Color.Gray)
                                // The open-entries row is drawn in gray, unlike the rows below it.
                                Text(formatCurrency(cashier.value!!.traditional_opened_entries.toFloat()), color = Color.Gray)
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Entrada:")
                                Text(formatCurrency(cashier.value!!.traditional_entries.toFloat()))
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {

                                Text("Saida:")
                                Text(formatCurrency(cashier.value!!.traditional_outputs.toFloat()))
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Comissão:")
                                Text(formatCurrency(cashier.value!!.traditional_commission.toFloat()))
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {

                                Text("Lançamento:")
                                Text(formatCurrency(cashier.value!!.traditional_releases.toFloat()))
                            }
                        }


                        Spacer(Modifier.size(15.dp))

                        // The total is drawn in its own bordered row, apart from the breakdown
                        // above.
                        Row(
                            modifier = Modifier.fillMaxWidth().border(
                                border = BorderStroke(2.dp, color = Color.Gray),
                            ).padding(10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {

                            Text("Total:")
                            Text(formatCurrency(cashier.value!!.traditional_total.toFloat()))
                        }
                    }

                    // Mirrors the traditional block, reading the loto_* fields. Because it matches
                    // only the exact id "loto", it never shows at the same time as the traditional
                    // panel.
                    if(selectedOption.value.id == "loto" && cashier.value !== null){

                        Text("Caixa - Loteria", color = Color.DarkGray, fontSize = 16.sp)
                        Text(dateTime, color = Color.DarkGray, fontSize = 14.sp)

                        Spacer(Modifier.size(15.dp))

                        Column(modifier = Modifier.fillMaxWidth().border(
                            border = BorderStroke(2.dp, color = Color.Gray),
                        ).padding(10.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {

                                Text("Em aberto:", color = Color.Gray)
                                Text(formatCurrency(cashier.value!!.loto_opened_entries.toFloat()), color = Color.Gray)
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Entrada:")
                                Text(formatCurrency(cashier.value!!.loto_entries.toFloat()))
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {

                                Text("Saida:")
                                Text(formatCurrency(cashier.value!!.loto_outputs.toFloat()))
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Comissão:")
                                Text(formatCurrency(cashier.value!!.loto_commission.toFloat()))
                            }

                            Spacer(Modifier.size(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {

                                Text("Lançamento:")
                                Text(formatCurrency(cashier.value!!.loto_releases.toFloat()))
                            }
                        }

                        Spacer(Modifier.size(15.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth().border(
                                border = BorderStroke(2.dp, color = Color.Gray),
                            ).padding(10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {

                            Text("Total:")
                            Text(formatCurrency(cashier.value!!.loto_total.toFloat()))
                        }
                    }
                }

                Spacer(Modifier.size(15.dp))

                Row() {

                    // Builds a bitmap from CasherShareContent and passes it to shareBitmap.
                    Button(
                        onClick = {
                            shareBitmap(context, generateBitmap(context){
                                // When the cashier has not loaded, the content lambda composes
                                // nothing, and the bitmap is built from empty content.
                                cashier.value?.let {
                                    CasherShareContent(
                                        option = selectedOption.value.id,
                                        cashier = it,
                                        datetime = getCurrentDateTime()
                                    )
                                }
                            })
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(0.dp),
                    ) {
                        Text("COMPARTILHAR")
                    }

                    Spacer(modifier = Modifier.size(15.dp))

                    // Picks the print path from printerMode: "esc/pos", "sunmi" or "positivo". Any
                    // other value makes the button do nothing.
                    Button(
                        onClick = {

                            if(printerMode.value == "esc/pos"){

                                // ESC/POS printing needs a saved printer address. Without one,
                                // only the toast is shown.
                                if(hasPrinterAddress.value) {
                                    // Both the cashier and the settings must be loaded. If either
                                    // is missing, the click does nothing and shows no message.
                                    if(cashier.value !== null && appSettings.value !== null){
                                        printerJava.printCashier(
                                            printerAddress.value,
                                            cashier.value!!,
                                            selectedOption.value.id,
                                            appSettings.value!!
                                        )
                                    }

                                }else{
                                    Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
                                }

                            }else if(printerMode.value == "sunmi"){

                                // The shared printerOnWork flag in the model blocks a second Sunmi
                                // or Positivo print while one is marked as running.
                                // `return@Button` leaves only this click handler.
                                if (model.printerOnWork.value) {
                                    Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
                                    return@Button
                                }

                                // The flag is set before printCashier and cleared right after it
                                // returns, so it covers only the time spent inside that call.
                                model.setPrinterWork(true)

                                // Nothing is printed while the cashier is null, but the flag is
                                // still set and then cleared.
                                cashier.value?.let {
                                    sunmiPrinter.printCashier(
                                        cashier = it,
                                        type = selectedOption.value.id
                                    )
                                }

                                model.setPrinterWork(false)
                            }else if(printerMode.value == "positivo"){

                                // Follows the same busy-flag guard and null check as the Sunmi
                                // branch, with the Positivo helper.
                                if (model.printerOnWork.value) {
                                    Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
                                    return@Button
                                }

                                model.setPrinterWork(true)

                                cashier.value?.let {
                                    positivoPrinter.printCashier(
                                        cashier = it,
                                        type = selectedOption.value.id
                                    )
                                }

                                model.setPrinterWork(false)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(0.dp),
                    ) {
                        Text("IMPRIMIR")
                    }

                }

                Spacer(Modifier.size(20.dp))

                Text(
                    "VER POR DATA",
                    modifier = Modifier.clickable{
                        // Navigates to the "report-cashier" route. Because of the safe call, this
                        // does nothing when no controller was passed in.
                        controller?.navigate("report-cashier")
                    },
                    fontSize = 20.sp,
                    textDecoration = TextDecoration.Underline
                )
            }
        }
    }
}
