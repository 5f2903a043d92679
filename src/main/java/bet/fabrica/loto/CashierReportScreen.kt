/*
 * Fetches a cashier report for a chosen module and date range, shows its totals, and lets the user
 * share it as an image or send it to a printer. loadSellerCashierReport makes the network call on
 * the IO dispatcher and turns every failure into null. CashierReportScreen calls it on first
 * composition, again whenever isTokenLoaded changes, and on each press of the extract button. Each
 * result is stored in the cashier state, which the summary, the share action and the print action
 * all read. CasherReportShareContent draws the same figures as a plain column, which the share
 * button turns into a bitmap. Each date field keeps two strings: a dd/MM/yyyy one for display and
 * a yyyy-MM-dd one sent in the request.
 */
package bet.fabrica.loto

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.util.Log
import android.widget.DatePicker
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Yellow100
import java.util.ArrayList
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun loadSellerCashierReport(
    token : String?,
    operator : String?,
    module : String?,
    to : String?,
    from : String?,
): CashierReportResponse? = withContext(Dispatchers.IO) {
    // An exception thrown by the call itself ends the withContext block at once with null, so the
    // second try only runs once a Response exists.
    val call = try {
        RetrofitClient.apiService.getCashierReport(
            token,
            operator,
            CashierReportRequest("Todos", to, module, from)
        )
    } catch (e: Exception) {
        Log.d("ValidateToken", e.message.toString())
        return@withContext null
    }
    // A successful status whose body is null also yields null, so callers cannot tell an empty
    // body from a failed request.
    try {
        if (call.isSuccessful) {
            call.body()
        } else {
            null
        }
    } catch (e: Exception) {
        Log.d("ValidateToken", e.message.toString())
        null
    }

}

/**
 * Draws black text on a Yellow100 background so that the image built for sharing reads the same
 * whatever the screen theme. Every amount is converted to Float before formatCurrency, just as on
 * the screen itself.
 */
@Composable
fun CasherReportShareContent(
    cashier: CashierReportResponse,
    modifier: Modifier = Modifier
) {
    Column(
        modifier
            .background(Yellow100)
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text("Caixa: ${cashier.option}", color = Color.Black, fontSize = 20.sp)
        Text(
            "Ponto: ${cashier.username}",
            color = Color.Black,
            fontSize = 20.sp
        )
        // from_display and to_display come from the response, not from the screen's own date
        // strings.
        Text("De: ${cashier.from_display}", color = Color.Black, fontSize = 20.sp)
        Text("Até: ${cashier.to_display}", color = Color.Black, fontSize = 20.sp)

        Spacer(Modifier.height(5.dp))
        HorizontalDivider(
            thickness = 1.dp,
            color = Color.Black,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            "Entrada:    ${formatCurrency(cashier.entries.toFloat())}",
            color = Color.Black,
            fontSize = 20.sp
        )
        Text(
            "Saida:    ${formatCurrency(cashier.outputs.toFloat())}",
            color = Color.Black,
            fontSize = 20.sp
        )
        Text(
            "Comissão:    ${formatCurrency(cashier.comission.toFloat())}",
            color = Color.Black,
            fontSize = 20.sp
        )
        Text(
            "Lançamento:    ${formatCurrency(cashier.release.toFloat())}",
            color = Color.Black,
            fontSize = 20.sp
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Total:    ${formatCurrency(cashier.total.toFloat())}",
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * DefaultLocale is suppressed because the date strings below are built with String.format without
 * an explicit Locale.
 */
@SuppressLint("DefaultLocale")
@Composable
fun CashierReportScreen(controller: NavController? = null) {
    // Today's date is read on every recomposition. It seeds the four date strings only once,
    // through remember, but both pickers open on it every time. Calendar.MONTH is zero-based,
    // hence the month + 1 in each format: day 7 with month index 0 gives "07/01/…" for display and
    // "…-01-07" for the request.
    val today = Calendar.getInstance()
    val year = today.get(Calendar.YEAR)
    val month = today.get(Calendar.MONTH)
    val day = today.get(Calendar.DAY_OF_MONTH)
    val context = LocalContext.current
    val authViewModel = LocalAuth.current
    val userToken by authViewModel.user_token.collectAsState()
    val appSettings by authViewModel.appSettings.collectAsState()
    val isTokenLoaded by authViewModel.isTokenLoaded.collectAsState()
    val hasPrinterAddress by authViewModel.hasPrinterAddress.collectAsState()
    val printerAddress by authViewModel.printerAddress.collectAsState()
    val printerMode by authViewModel.printerMode.collectAsState()

    // Holds the last loaded report. It is null before the first load and after a failed one, and
    // null hides the summary and makes sharing do nothing.
    val cashier = remember { mutableStateOf<CashierReportResponse?>(null) }
    var onRequest by remember { mutableStateOf(false) }
    var showModal by remember { mutableStateOf(false) }
    var dropdownModality by remember { mutableStateOf(false) }
    // Created anew on each recomposition, unlike sunmi and posPrinter, which are remembered for as
    // long as the screen stays in composition.
    val printer = PrinterJava()
    val sunmi = remember { SunmiPrinter(context) }
    val posPrinter = remember { PositivoPrinterHelper(context) }

    // The remembered list starts empty and is never changed itself. The block below reassigns this
    // local to new lists built with +, so options is rebuilt from appSettings on every
    // recomposition.
    var options: MutableList<KeyValueItem> = remember { ArrayList() }

    var fromDisplay by remember { mutableStateOf(String.format("%02d/%02d/%04d", day, month + 1, year)) }
    var from by remember { mutableStateOf(String.format("%04d-%02d-%02d", year, month + 1, day)) }
    var showDateDialogFrom by remember { mutableStateOf(false) }

    var toDisplay by remember { mutableStateOf(String.format("%02d/%02d/%04d", day, month + 1, year)) }
    var to by remember { mutableStateOf(String.format("%04d-%02d-%02d", year, month + 1, day)) }
    var showDateDialogTo by remember { mutableStateOf(false) }

    // Order matters: "loto" is added before "traditional", so when both modules are enabled
    // options is [Loteria, Tradicional] and Loteria becomes the default choice. With only
    // "traditional" it is [Tradicional].
    if(appSettings != null){
        if(appSettings!!.modules.contains("loto")){
            options = (options + KeyValueItem(id= "loto", label = "Loteria")).toMutableList()
        }
        if(appSettings!!.modules.contains("traditional")){
            options = (options + KeyValueItem(id= "traditional", label = "Tradicional")).toMutableList()
        }

    }

    // The scope is bound to this composition, so a request launched from the button is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // With no options (appSettings not loaded yet, or listing neither "loto" nor "traditional")
    // no module is selected, and the first option is chosen once there is one. remember keeps this
    // choice, so later changes to options do not reset it.
    var selectedModule by remember(options.isEmpty()) { mutableStateOf(options.getOrElse(0) { KeyValueItem("", "") }) }
    // The module of the report on screen, for its heading: the dropdown may have moved since.
    var reportModule by remember { mutableStateOf("") }

    // Runs on first composition and again whenever isTokenLoaded changes. A new run cancels one
    // still in progress. The request uses whatever selectedModule holds at that moment, whose id
    // is empty if appSettings had not yet listed a module.
    LaunchedEffect(isTokenLoaded) {
        onRequest = true
        cashier.value = loadSellerCashierReport(userToken, authViewModel.operator.value, selectedModule.id, to, from)
        println(cashier.value)
        // Set after the call returns, whether or not it succeeded, so the heading follows the
        // module the last request used.
        reportModule = selectedModule.id
        if (cashier.value == null) Toast.makeText(context, "Ocorreu um erro ao carregar o relatório", Toast.LENGTH_SHORT).show()
        // Clearing this flag removes the DialogLoader shown while the request was pending.
        onRequest = false
    }

    // Same steps as the effect above, run from the extract button. Each press starts its own
    // coroutine, and whichever request finishes last sets cashier and reportModule.
    suspend fun handleGetReport() {
        onRequest = true
        cashier.value = loadSellerCashierReport(userToken, authViewModel.operator.value, selectedModule.id, to, from)
        println(cashier.value)
        reportModule = selectedModule.id
        if (cashier.value == null) Toast.makeText(context, "Ocorreu um erro ao carregar o relatório", Toast.LENGTH_SHORT).show()
        onRequest = false
    }

    // Picks the printer path from printerMode. Any value other than "esc/pos", "sunmi" or
    // "positivo" does nothing.
    fun handlePrinter() {
        // The ESC/POS path needs a stored printer address. With one, it prints only when both a
        // report and appSettings are loaded, and otherwise returns without a message.
        if (printerMode == "esc/pos"){
            if (hasPrinterAddress) {
                if (cashier.value != null && appSettings != null) {
                    printer.printCashierPeriod(printerAddress, cashier.value!!, appSettings!!)
                }
            } else {
                Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
            }
        } else if (printerMode == "sunmi"){
            // printerOnWork blocks a second print while one is marked as running. It is set just
            // before printCashierPeriod and cleared right after that call returns, and with no
            // report the flag is set and cleared without printing.
            if (authViewModel.printerOnWork.value) {
                Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
            } else {
                authViewModel.setPrinterWork(true)
                cashier.value?.let { sunmi.printCashierPeriod(it) }
                authViewModel.setPrinterWork(false)
            }
        } else if (printerMode == "positivo"){
            // Same guard and flag handling as the Sunmi path, using the Positivo helper instead.
            if (authViewModel.printerOnWork.value) {
                Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
            } else {
                authViewModel.setPrinterWork(true)
                cashier.value?.let { posPrinter.printCashierPeriod(it) }
                authViewModel.setPrinterWork(false)
            }
        }
    }

    // Shown while either the effect or handleGetReport has a request pending.
    if (onRequest) {
        DialogLoader()
    }

    Box(modifier=Modifier.fillMaxSize().background(Color.White)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 15.dp)
                .padding(top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The read-only field only shows the selected module's label. Choosing a module
            // happens in the dropdown below, which the arrow button opens.
            Box() {
                OutlinedTextField(
                    value = selectedModule.label,
                    onValueChange = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp),
                    readOnly = true,
                    label = { Text("Módulo") },
                    trailingIcon = {
                        IconButton(
                            onClick = { dropdownModality = true }
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = "Dropdown",
                            )
                        }
                    }
                )
                DropdownMenu(
                    expanded = dropdownModality,
                    onDismissRequest = { dropdownModality = false }
,
                ) {
                    // The two state holders passed here are remembered without keys, so they keep
                    // the values they had on first composition and do not follow later changes.
                    // The new selection and the closing of the menu come back only through
                    // setSelectedModule and setExpanded.
                    DropdownMenuContent(
                        options = options,
                        selectedModule = remember { mutableStateOf(selectedModule) },
                        setSelectedModule = {
                            selectedModule = it
                        },
                        dropdownVisibility = remember { mutableStateOf(dropdownModality) },
                        setExpanded = {
                            dropdownModality = it
                        }
                    )
                }
            }
            // End date of the period, shown above the start date. The picker always opens on
            // today's date, not on the date already chosen.
            OutlinedTextField(
                value = toDisplay,
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                readOnly = true,
                label = { Text("Até") },
                trailingIcon = {
                    IconButton(onClick = {
                        val datePickerDialog = DatePickerDialog(
                            context,
                            { _: DatePicker, year1, month1, day1 ->
                                toDisplay = "${String.format("%02d", day1)}/${String.format("%02d", month1 + 1)}/$year1"
                                // The yyyy-MM-dd string is what goes into the request, and the
                                // display string only feeds the field. DatePickerDialog also gives
                                // a zero-based month, so month index 0, day 7 and year Y become
                                // "07/01/Y" and "Y-01-07".
                                to = String.format("%04d-%02d-%02d", year1, month1 + 1, day1)
                            },
                            year,
                            month,
                            day
                        )
                        datePickerDialog.show()
                    }) {
                        Icon(
                            Icons.Default.DateRange,
                            contentDescription = "Extrair"
                        )
                    }
                }
            )

            // Start date of the period. It keeps the same pair of strings and the same picker
            // behaviour as the end date above.
            OutlinedTextField(
                value = fromDisplay,
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                readOnly = true,
                label = { Text("De") },
                trailingIcon = {
                    IconButton(onClick = {
                        val datePickerDialog = DatePickerDialog(
                            context,
                            { _: DatePicker, year1, month1, day1 ->
                                fromDisplay = "${String.format("%02d", day1)}/${String.format("%02d",month1+1)}/$year1"
                                // Nothing checks that from is not later than to. Both strings are
                                // sent as chosen.
                                from = String.format("%04d-%02d-%02d", year1, month1 + 1, day1)
                            },
                            year,
                            month,
                            day
                        )
                        datePickerDialog.show()
                    }) {
                        Icon(
                            Icons.Default.DateRange,
                            contentDescription = "Extrair"
                        )
                    }
                }
            )
            // Changing the module or the dates does not reload anything. The report only changes
            // when this button is pressed.
            Button(
                onClick = {
                    scope.launch {
                        handleGetReport()
                    }

                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp) ,
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(Green600)
            ) {
                Text("Extrair Relatório")
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
            ) {
                Spacer(Modifier.size(15.dp))
                // !== compares by identity, which for null is the same test as !=.
                if (cashier.value !== null) {
                    // The heading names the module of the report shown, even if the dropdown was
                    // changed without extracting again.
                    Text(
                        text = if (reportModule == "loto") "Relatório - Loterias" else "Relatório - Tradicional",
                        color = Color.DarkGray,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.size(15.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth().border(
                            BorderStroke(2.dp, Color.Gray)
                        ).padding(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Entrada:")
                            // The !! holds because this block is only composed while cashier.value
                            // is non-null. The same holds for the rows below.
                            Text(formatCurrency(cashier.value!!.entries.toFloat()))
                        }
                        Spacer(Modifier.size(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Saida:")
                            Text(formatCurrency(cashier.value!!.outputs.toFloat()))
                        }
                        Spacer(Modifier.size(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Comissão:")
                            Text(formatCurrency(cashier.value!!.comission.toFloat()))
                        }
                        Spacer(Modifier.size(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Lançamento:")
                            Text(formatCurrency(cashier.value!!.release.toFloat()))
                        }

                    }
                    Spacer(Modifier.size(15.dp))
                    // The total sits in its own bordered row, apart from the four detail rows
                    // above.
                    Row(
                        modifier = Modifier.fillMaxWidth().border(
                            BorderStroke(2.dp, Color.Gray)
                        ).padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("Total:")
                        Text(formatCurrency(cashier.value!!.total.toFloat()))
                    }

                }
                Spacer(Modifier.size(15.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // generateBitmap renders CasherReportShareContent for the captured report, and
                    // shareBitmap then receives that bitmap. Sharing always uses the report on
                    // screen, not the current dropdown or date choices.
                    Button(
                        onClick = {
                            // With no report loaded, or after a failed request, there is nothing
                            // to share.
                            val report = cashier.value ?: return@Button
                            val bitmap = generateBitmap(
                                context
                            ) {
                                CasherReportShareContent(cashier = report)
                            }
                            shareBitmap(context, bitmap)
                        },
                        modifier = Modifier.weight(1f) ,
                        shape = RoundedCornerShape(0.dp),
                    ) {
                        Text("Nota")
                    }
                    Spacer(Modifier.size(15.dp))
                    // No check is made here, because handlePrinter itself skips printing when no
                    // report is loaded.
                    Button(
                        onClick = {
                            handlePrinter()
                        },
                        modifier = Modifier.weight(1f) ,
                        shape = RoundedCornerShape(0.dp),
                    ) {
                        Text("Imprimir")
                    }
                }

            }

        }

    }
}
