/*
 * Builds a sales report screen where the operator picks a module and a date range, fetches the
 * report from the API and sees its rows and totals. The report can then be shared as an image,
 * copied as plain text or printed. Pressing the search button runs loadSalesReport on the IO
 * dispatcher and stamps a local generation time when the server sends none. It stores the result
 * in the screen's reportState, and changing the module or either date clears that state again.
 * salesReportTotals supplies the totals for the screen, the text, the image and the print, and
 * reportForOutput fills in missing labels, dates and totals before output. handlePrint uses the
 * auth busy flag to stop overlapping prints, then printReportDone picks a path by printer mode and
 * records progress in the top-level printer fields.
 */
package bet.fabrica.loto

import android.app.DatePickerDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray100
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Red400
import bet.fabrica.loto.ui.theme.Yellow100
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every cell of the copied text is left-padded to this many characters. Three cells plus two
 * single-space separators make a 32-character line when no value is longer; longer values are not
 * cut and push the following cells to the right.
 */
private const val SALES_TEXT_COLUMN_WIDTH = 10
/**
 * Pattern for the locally stamped generation time: two-digit day and month, four-digit year and
 * 24-hour time with seconds.
 */
private const val SALES_MOMENT_OUTPUT    = "dd/MM/yyyy HH:mm:ss"

/**
 * The state of the last sales report print on the Sunmi or Positivo printer: "", "success" or
 * "error", the message that goes with it, and whether a print is running.
 */
var printerState = ""
/**
 * These are plain top-level variables, not Compose state, so assigning them triggers no
 * recomposition. They are shared by every caller in the process and are written from the IO
 * dispatcher inside printReportDone.
 */
var printerMessageAlert = ""
var isPrinterLoading = false

/**
 * Maps the enabled module ids in settings to dropdown entries, always in the order loto then
 * traditional, whatever their order in settings.modules; any other id is ignored. With null
 * settings, or with neither id present, the list is empty. The screen then has no selected module,
 * and the search button reports that no module is available.
 */
fun salesReportModules(settings: AppSettings?): List<KeyValueItem> = buildList {
    if (settings == null) return@buildList
    if ("loto" in settings.modules) add(KeyValueItem("loto", "Loteria"))
    if ("traditional" in settings.modules) add(KeyValueItem("traditional", "Tradicional"))
}

/**
 * Formats the current device time in the default time zone with a pt-BR locale. It is used to fill
 * human_generated_at when the server leaves it blank.
 */
fun currentSalesMoment(): String =
    SimpleDateFormat(SALES_MOMENT_OUTPUT, Locale("pt", "BR")).format(Date())

/**
 * Prefers the server's own total block; only when it is null are the three totals rebuilt by
 * summing every row. Null data counts as no rows, and an empty list sums to zero for each column.
 */
fun salesReportTotals(report: SalesReportResponse): SalesReportTotal {
    report.total?.let { return it }

    val rows = report.data ?: emptyList()
    // The sums become strings through toString of parseAmount's numeric type, not through
    // formatCurrency; formatting happens later, wherever the totals are shown. For example, two
    // rows whose entries parse to 10 and 5 yield the toString of 15 in that type.
    val entries = rows.sumOf { parseAmount(it.entries) }.toString()
    val outputs = rows.sumOf { parseAmount(it.outputs) }.toString()
    val commission = rows.sumOf { parseAmount(it.comission) }.toString()
    // The fourth argument is passed as null, so rebuilt totals carry nothing for that field.
    return SalesReportTotal(entries, outputs, commission, null)
}

suspend fun loadSalesReport(
    token: String,
    operator: String,
    module: String,
    from: String,
    to: String
): SalesReportResponse? = withContext(Dispatchers.IO) {
    // Any exception, including network and parsing errors, is logged at debug level and turned
    // into null, so callers see one failure value for every cause.
    try {
        val response = RetrofitClient.apiService.getSalesReport(
            token,
            operator,
            SalesReportRequest("Todos", from, module, to)
        )
        // A non-2xx response gives null; a successful one returns its body, which may itself be
        // null.
        if (response.isSuccessful) response.body() else null
    } catch (e: Exception) {
        Log.d("SalesReport", e.message.toString())
        null
    }
}

/**
 * The parameter order fixes the column order. It must match the column titles built in
 * buildSalesReportShareText and the on-screen rows: entries, commission, outputs.
 */
private fun salesReportTextRow(entries: String, commission: String, outputs: String): String =
    listOf(entries, commission, outputs).joinToString(" ") {
        // padStart only adds spaces on the left, which right-aligns each cell: "ENTRADAS" (8
        // characters) becomes two spaces plus the word.
        it.padStart(SALES_TEXT_COLUMN_WIDTH)
    }

/**
 * Produces the plain text put on the clipboard. Blocks are separated by a blank line, while a
 * row's label and its values sit on consecutive lines.
 */
fun buildSalesReportShareText(report: SalesReportResponse): String {
    val totals = salesReportTotals(report)

    // A null option or null date display prints as an empty string, so the header still keeps its
    // "VENDAS · " prefix and the " a " separator.
    val header = listOf(
        "VENDAS · ${(report.option ?: "").uppercase()}",
        "${report.from_display ?: ""} a ${report.to_display ?: ""}"
    ).joinToString("\n")

    val columns = salesReportTextRow("ENTRADAS", "COMISSÃO", "SAÍDAS")

    // Each row becomes two lines: its label (empty when null) and the padded value cells, with
    // every amount passed through formatCurrency.
    var rows = (report.data ?: emptyList()).map { row ->
        listOf(
            row.label ?: "",
            salesReportTextRow(
                entries = formatCurrency(row.entries),
                commission = formatCurrency(row.comission),
                outputs = formatCurrency(row.outputs)
            )
        ).joinToString("\n")
    }

    // The total block is built even when there are no rows, so an empty report still ends with a
    // TOTAL line of the summed or server-supplied values.
    val totalBlock = listOf(
        "TOTAL",
        salesReportTextRow(
            entries = formatCurrency(totals.entries),
            commission = formatCurrency(totals.commission_amount),
            outputs = formatCurrency(totals.outputs)
        )
    ).joinToString("\n")

    // The placeholder replaces the rows only after the total block exists, so the totals are
    // unaffected.
    if (rows.isEmpty()) rows = listOf("Nenhuma venda no período.")

    val generatedAt = report.human_generated_at ?: ""
    // A null or empty generation time drops the footer entirely, instead of printing "Gerado em "
    // with nothing after it.
    val footer = if (generatedAt.isEmpty()) emptyList() else listOf("Gerado em $generatedAt")

    // Blocks come in this order: header, column titles, one block per row, total, then the
    // optional footer.
    return (listOf(header, columns) + rows + listOf(totalBlock) + footer).joinToString("\n\n")
}

/**
 * Opens a date dialog preset to the given date and hands the chosen date back through onPicked.
 * The dialog sets no minimum or maximum, so a start date after the end date can be picked here; it
 * is only rejected when the search button is pressed.
 */
fun showReportDatePicker(
    context: android.content.Context,
    current: SalesReportDate,
    onPicked: (SalesReportDate) -> Unit
) {
    // DatePickerDialog takes and returns a zero-based month, as Calendar does. SalesReportDate is
    // built the same way from today's Calendar, so no month offset is applied in either direction.
    DatePickerDialog(
        context,
        { _, year, month, day -> onPicked(SalesReportDate(year, month, day)) },
        current.year, current.month, current.day
    ).show()
}

/**
 * Takes the report off the screen, and its error, once the module or a date changes.
 */
fun clearReport(report: MutableState<SalesReportResponse?>, errorMessage: MutableState<String?>) {
    // Nulling the report together with an empty error is the state in which the screen shows its
    // hint text again.
    report.value = null
    errorMessage.value = ""
}

/**
 * Column titles for the on-screen table: three equal-weight cells aligned start, center and end.
 * They follow the same entries, commission, outputs order as SalesReportValuesRow, so each title
 * sits above its values.
 */
@Composable
private fun SalesReportColumnsHeader() {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "ENTRADAS",
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            maxLines = 1
        )
        Text(
            text = "COMISSÃO",
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Text(
            text = "SAÍDAS",
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}

/**
 * One row of on-screen amounts, each passed through formatCurrency and kept to a single line; the
 * weights and alignments mirror SalesReportColumnsHeader.
 */
@Composable
private fun SalesReportValuesRow(entries: String?, commission: String?, outputs: String?) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = formatCurrency(entries),
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            textAlign = TextAlign.Start,
            maxLines = 1
        )
        Text(
            text = formatCurrency(commission),
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Text(
            text = formatCurrency(outputs),
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}

/**
 * Value row for the shareable image, in larger black text on the yellow background. The bold flag
 * switches the weight to SemiBold for the total row.
 */
@Composable
private fun SalesReportShareRow(
    entries: String?,
    commission: String?,
    outputs: String?,
    bold: Boolean = false
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = formatCurrency(entries),
            modifier = Modifier.weight(1f),
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Start,
            maxLines = 1
        )
        Text(
            text = formatCurrency(commission),
            modifier = Modifier.weight(1f),
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Text(
            text = formatCurrency(outputs),
            modifier = Modifier.weight(1f),
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}

/**
 * Draws the report for off-screen rendering into a bitmap, for both the WhatsApp image and the
 * Bluetooth print. It relies only on the report passed in, not on any screen state.
 */
@Composable
fun SalesReportShareContent(
    report: SalesReportResponse,
    modifier: Modifier = Modifier
) {
    // Totals come from salesReportTotals, so a report without a server total still shows the
    // summed rows.
    val totals = salesReportTotals(report)
    Column(
        modifier = modifier
            .background(Yellow100)
            .padding(16.dp)
            .fillMaxWidth()
    ) {
        Text(text = "Vendas: ${report.option ?: ""}", color = Color.Black, fontSize = 20.sp)
        // The point line appears only when username has non-blank text.
        if (!report.username.isNullOrBlank()) {
            Text(text = "Ponto: ${report.username}", color = Color.Black, fontSize = 20.sp)
        }
        Text(text = "De: ${report.from_display ?: ""}", color = Color.Black, fontSize = 20.sp)
        Text(text = "Até: ${report.to_display ?: ""}", color = Color.Black, fontSize = 20.sp)

        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "ENTRADAS",
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start,
                maxLines = 1
            )
            Text(
                text = "COMISSÃO",
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            Text(
                text = "SAÍDAS",
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.height(5.dp))
        HorizontalDivider(thickness = 1.dp, color = Color.Black)
        Spacer(modifier = Modifier.height(10.dp))

        (report.data ?: emptyList()).forEachIndexed { index, row ->
            // Alternate rows get a light shade
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (index % 2 == 1) Color(0x14000000) else Color.Transparent)
                    .padding(6.dp)
            ) {
                // A null label shows as an empty line, which keeps every row the same shape.
                Text(
                    text = row.label ?: "",
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                SalesReportShareRow(
                    entries = row.entries,
                    commission = row.comission,
                    outputs = row.outputs
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        HorizontalDivider(thickness = 1.dp, color = Color.Black)
        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "TOTAL",
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Unlike the row values, the total row passes bold = true.
        SalesReportShareRow(
            entries = totals.entries,
            commission = totals.commission_amount,
            outputs = totals.outputs,
            bold = true
        )
        // The footer is added only for a non-empty generation time. After a load on this screen
        // that time is always filled.
        report.human_generated_at?.takeIf { it.isNotEmpty() }?.let {
            Spacer(modifier = Modifier.height(10.dp))
            Text(text = "Gerado em $it", color = Color.Black, fontSize = 16.sp)
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Keeps all screen state in remembered values, which survive recomposition but not leaving the
 * screen. That state covers the selected module, the two dates, the loaded report, the error text
 * and the loading flag.
 */
@Composable
fun SalesReportScreen(controller: NavController? = null) {
    val context = LocalContext.current
    val auth = LocalAuth.current
    val clipboardManager = LocalClipboardManager.current
    val coroutineScope = rememberCoroutineScope()
    // Token, settings and printer values are collected as Compose state, so each read inside a
    // click handler gets the value current at tap time.
    val userToken = auth.user_token.collectAsState()
    val appSettings = auth.appSettings.collectAsState()
    val hasPrinterAddress = auth.hasPrinterAddress.collectAsState()
    val printerAddress = auth.printerAddress.collectAsState()
    val printerMode = auth.printerMode.collectAsState()
    val bluetoothPrinter = PrinterJava()
    // The Sunmi and Positivo helpers are remembered, so one instance of each lives as long as this
    // screen stays in composition.
    val sunmiPrinter = remember { SunmiPrinter(context) }
    val positivoPrinter = remember { PositivoPrinterHelper(context) }

    // Computed once when the screen enters composition, and both dates start on this day. It is
    // not refreshed if the screen stays open past midnight.
    val today = remember {
        val cal = Calendar.getInstance()
        SalesReportDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
    }
    val reportState = remember { mutableStateOf<SalesReportResponse?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val dropdownExpanded = remember { mutableStateOf(false) }
    val fromDate = remember { mutableStateOf(today) }
    val toDate = remember { mutableStateOf(today) }
    // Recomputed only when the settings value changes.
    val availableModules = remember(appSettings.value) {
        salesReportModules(appSettings.value)
    }
    val selectedModule = remember { mutableStateOf<KeyValueItem?>(null) }

    // Picks the first module only while none is selected, so a later settings change never
    // overrides the operator's choice. With an empty list the selection stays null.
    LaunchedEffect(availableModules) {
        if (selectedModule.value == null) {
            selectedModule.value = availableModules.firstOrNull()
        }
    }

    // The loading dialog shows for as long as the fetch runs. The finally block in the search
    // handler clears the flag even when the request fails or the coroutine is cancelled.
    if (isLoading.value) DialogLoader()

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(15.dp)
        ) {
            ScreenHeader(controller, "Vendas do dia")
            Spacer(Modifier.size(10.dp))

            Box {
                // Read-only field: only the icon button opens the menu, and the empty
                // onValueChange ignores typing.
                OutlinedTextField(
                    value = selectedModule.value?.label ?: "",
                    onValueChange = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp),
                    readOnly = true,
                    label = { Text("Modalidade") },
                    trailingIcon = {
                        IconButton(onClick = { dropdownExpanded.value = true }) {
                            Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = "dropdown")
                        }
                    }
                )
                DropdownMenu(
                    expanded = dropdownExpanded.value,
                    onDismissRequest = { dropdownExpanded.value = false }
                ) {
                    // Choosing a module closes the menu and clears the current report and error,
                    // the same reset that picking either date performs. This keeps the shown data
                    // matched to the current module.
                    availableModules.forEach { module ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The loto entry gets the ic_atm icon; every other module gets
                                    // ic_volante.
                                    Icon(
                                        imageVector = if (module.id == "loto") ImageVector.vectorResource(id = R.drawable.ic_atm) else ImageVector.vectorResource(id = R.drawable.ic_volante),
                                        contentDescription = "icon",
                                        modifier = Modifier.size(16.dp),
                                        tint = Color.Black
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(module.label)
                                }
                            },
                            onClick = {
                                selectedModule.value = module
                                dropdownExpanded.value = false
                                reportState.value = null
                                errorMessage.value = ""
                            }
                        )
                    }
                }
            }

            // Shows the start date's display text; the picker callback stores the new date and
            // clears the report and error.
            OutlinedTextField(
                value = fromDate.value.display,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().height(64.dp),
                readOnly = true,
                label = { Text("Data inicial") },
                trailingIcon = {
                    IconButton(onClick = {
                        showReportDatePicker(context, fromDate.value) { picked ->
                            fromDate.value = picked; reportState.value = null; errorMessage.value = ""
                        }
                    }) {
                        Icon(imageVector = Icons.Default.CalendarToday, contentDescription = "Data inicial")
                    }
                }
            )
            // Works the same as the start date field, for the end of the range.
            OutlinedTextField(
                value = toDate.value.display,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().height(64.dp),
                readOnly = true,
                label = { Text("Data final") },
                trailingIcon = {
                    IconButton(onClick = {
                        showReportDatePicker(context, toDate.value) { picked ->
                            toDate.value = picked; reportState.value = null; errorMessage.value = ""
                        }
                    }) {
                        Icon(imageVector = Icons.Default.CalendarToday, contentDescription = "Data final")
                    }
                }
            )

            // Checks run in order: a missing module first, then a start date above the end date,
            // compared through api_value. Only when both checks pass is the report fetched.
            Button(
                onClick = {
                    when {
                        selectedModule.value == null -> errorMessage.value = "NENHUMA MODALIDADE DISPONÍVEL PARA O PONTO"
                        fromDate.value.api_value > toDate.value.api_value -> errorMessage.value = "A DATA INICIAL NÃO PODE SER MAIOR QUE A FINAL"
                        else -> {
                            coroutineScope.launch {
                                // The module is read again inside the coroutine; if it has become
                                // null, the launch ends without touching any state.
                                val module = selectedModule.value ?: return@launch
                                isLoading.value = true
                                errorMessage.value = ""
                                // Token, operator, module and dates are read at launch time, so a
                                // change made during the request does not alter the call already
                                // sent.
                                val loaded = try {
                                    loadSalesReport(
                                        token = userToken.value,
                                        operator = auth.operator.value,
                                        module = module.id,
                                        from = fromDate.value.api_value,
                                        to = toDate.value.api_value
                                    )
                                } finally {
                                    isLoading.value = false
                                }
                                // When the server leaves human_generated_at blank, it is filled
                                // with the device time. The footer on screen, in the text and in
                                // the image then shows a generation time.
                                reportState.value = loaded?.let { report ->
                                    if (report.human_generated_at.isNullOrBlank()) {
                                        report.copy(human_generated_at = currentSalesMoment())
                                    } else {
                                        report
                                    }
                                }
                                // On failure reportState is null and the error is non-empty, so
                                // the hint text below stays hidden.
                                if (loaded == null) errorMessage.value = "NÃO FOI POSSÍVEL CARREGAR O RELATÓRIO, TENTE NOVAMENTE"
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green600)
            ) {
                Text(text = "BUSCAR VENDAS", color = Color.White, modifier = Modifier.wrapContentSize())
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.size(15.dp))
                // Errors from validation and from loading share this one text.
                if (errorMessage.value.isNotEmpty()) {
                    Text(text = errorMessage.value, color = Red400, fontSize = 16.sp)
                }

                if (reportState.value == null && errorMessage.value.isEmpty()) {
                    Text(
                        text = "ESCOLHA A MODALIDADE E O PERÍODO, DEPOIS TOQUE EM BUSCAR",
                        color = Color.DarkGray,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Everything below, including the three output buttons, renders only while a
                // report is loaded.
                reportState.value?.let { report ->
                    val reportData = report.data ?: emptyList()
                    val totals = salesReportTotals(report)
                    // The title follows the currently selected module, which matches the loaded
                    // report because any module change clears the report.
                    Text(
                        text = if (selectedModule.value?.id == "loto") "Vendas do dia - Loterias" else "Vendas do dia - Tradicional",
                        color = Color.DarkGray,
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.size(15.dp))

                    // With no rows only this message shows, but the share, copy and print buttons
                    // below still appear for the empty report.
                    if (reportData.isEmpty()) {
                        Text(text = "NENHUMA VENDA NO PERÍODO", color = Color.DarkGray, fontSize = 16.sp)
                    }

                    if (reportData.isNotEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(BorderStroke(2.dp, Color.Gray))
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp, vertical = 10.dp)
                            ) {
                                SalesReportColumnsHeader()
                            }
                            HorizontalDivider(thickness = 1.dp, color = Gray400)

                            // Odd-indexed rows (the second, fourth and so on) get the Gray100
                            // background.
                            reportData.forEachIndexed { index, row ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(if (index % 2 == 1) Gray100 else Color.Transparent)
                                        .padding(horizontal = 10.dp, vertical = 10.dp)
                                ) {
                                    Text(text = row.label ?: "", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    Spacer(modifier = Modifier.size(4.dp))
                                    SalesReportValuesRow(row.entries, row.comission, row.outputs)
                                }
                            }
                        }

                        Spacer(modifier = Modifier.size(15.dp))

                        // Totals box. Its values come from salesReportTotals, so it appears
                        // whether or not the server sent a total.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(BorderStroke(2.dp, Color.Gray))
                                .padding(10.dp)
                        ) {
                            Text(text = "TOTAL", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.size(4.dp))
                            SalesReportValuesRow(totals.entries, totals.commission_amount, totals.outputs)
                        }

                        // The footer is hidden when the generation time is null or empty.
                        report.human_generated_at?.takeIf { it.isNotEmpty() }?.let {
                            Spacer(modifier = Modifier.size(8.dp))
                            Text(
                                text = "Gerado em $it",
                                modifier = Modifier.fillMaxWidth(),
                                color = Gray400,
                                fontSize = 13.sp,
                                textAlign = TextAlign.End
                            )
                        }
                    }

                    Spacer(modifier = Modifier.size(15.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The image takes only the option label from reportForOutput. The from and
                        // to displays stay as the server sent them, and null ones print as empty.
                        Button(
                            onClick = {
                                shareBitmap(context, generateBitmap(context) {
                                    SalesReportShareContent(
                                        report = report.copy(
                                            option = reportForOutput(
                                                selectedModule,
                                                fromDate,
                                                toDate,
                                                report
                                            ).option
                                        )
                                    )
                                })
                            },
                            modifier = Modifier.weight(1f).height(50.dp),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Green600),
                            contentPadding = PaddingValues(horizontal = 4.dp)
                        ) {
                            Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_whatsapp), contentDescription = "whatsapp", tint = Color.White, modifier = Modifier.size(26.dp))
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(text = "WATSAPP", color = Color.White, fontSize = 10.sp, maxLines = 1)
                        }
                        // The copied text uses the full reportForOutput result, so a missing
                        // option and dates fall back to the selected module label and the picker
                        // dates.
                        Button(
                            onClick = {
                                clipboardManager.setText(
                                    AnnotatedString(
                                        buildSalesReportShareText(
                                            reportForOutput(
                                                selectedModule,
                                                fromDate,
                                                toDate,
                                                report
                                            )
                                        )
                                    )
                                )
                                Toast.makeText(context, "Relatório copiado", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.weight(1f).height(50.dp),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Gray200),
                            contentPadding = PaddingValues(horizontal = 4.dp)
                        ) {
                            Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_copy), contentDescription = "copiar", tint = Color.Black, modifier = Modifier.size(22.dp))
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(text = "COPIAR", color = Color.Black, fontSize = 10.sp, maxLines = 1)
                        }
                        // Printing reads reportState again through handlePrint, rather than using
                        // the report captured here.
                        Button(
                            onClick = {
                                handlePrint(reportState, auth, context, printerMode, hasPrinterAddress, coroutineScope, selectedModule, fromDate, toDate, sunmiPrinter, positivoPrinter, bluetoothPrinter, printerAddress)
                            },
                            modifier = Modifier.weight(1f).height(50.dp),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Green600),
                            contentPadding = PaddingValues(horizontal = 4.dp)
                        ) {
                            Icon(imageVector = ImageVector.vectorResource(id = R.drawable.ic_printer), contentDescription = "imprimir", tint = Color.White, modifier = Modifier.size(26.dp))
                            Spacer(modifier = Modifier.width(5.dp))
                            Text(text = "IMPRIMIR", color = Color.White, fontSize = 10.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns whether the print went out, choosing the device path from printerMode. "sunmi" and
 * "positivo" use their helpers, and any other value goes through the Bluetooth printer at the
 * stored address. It runs on the IO dispatcher from handlePrint, so the top-level printer fields
 * are written from a background thread.
 */
private suspend fun printReportDone(printerMode: State<String>, sunmiPrinterHelper: SunmiPrinter, shareReport: SalesReportResponse, positivoPrinterHelper: PositivoPrinterHelper, bluetoothPrinter: PrinterJava, address: State<String>): Boolean {
    // Sunmi: any Throwable from the helper becomes false, with the error fields set. On success
    // only the loading flag is cleared, so the state and message stay "" and "Imprimindo...".
    return if (printerMode.value == "sunmi") {
        printerState = ""
        printerMessageAlert = "Imprimindo..."
        isPrinterLoading = true
        try {
            sunmiPrinterHelper.printSalesReport(shareReport)
            isPrinterLoading = false
            true
        } catch (e: Throwable) {
            isPrinterLoading = false
            printerState = "error"
            printerMessageAlert = "Falha ao imprimir"
            false
        }
    } else if (printerMode.value == "positivo") {
        printerState = ""
        printerMessageAlert = "Imprimindo..."
        isPrinterLoading = true
        // Positivo returns a result instead of throwing. Success, NoPaper and every other result
        // each set their own state and message, and only Success returns true.
        val result = positivoPrinterHelper.printSalesReport(shareReport)
        isPrinterLoading = false
        if (result == PrinterResult.Success) {
            printerState = "success"
            printerMessageAlert = "Impresso com sucesso"
            true
        } else if (result == PrinterResult.NoPaper) {
            printerMessageAlert = "Não há papel"
            printerState = "error"
            false
        } else {
            printerState = "error"
            printerMessageAlert = "Falha ao imprimir"
            false
        }
    } else {
        // A failed connection returns false without changing the printer fields, so handlePrint
        // shows its generic failure toast.
        bluetoothPrinter.initializePrinter(address.value)
        if (!bluetoothPrinter.connectToPrinter()) {
            false
        } else {
            // The print image is drawn from SalesReportShareContent with the prepared report,
            // using the Sunmi helper's context.
            val reportBitmap = generateBitmap(sunmiPrinterHelper.context) {
                SalesReportShareContent(report = shareReport)
            }
            bluetoothPrinter.printBitmap(reportBitmap.asImageBitmap())
            // Waits 5000 ms after sending the bitmap before reporting success. Because handlePrint
            // clears the busy flag only after this returns, new print taps stay refused for that
            // time.
            delay(5000)
            true
        }
    }
}
/**
 * Fills in what the output paths need, leaving the loaded report unchanged. The option falls back
 * to the selected module label, each date display falls back to the picker's display text, and
 * total comes from salesReportTotals, so it is never null afterwards. For example, a report with
 * option null while "Tradicional" is selected copies with a header starting "VENDAS ·
 * TRADICIONAL".
 */
fun reportForOutput(
    selectedModule: MutableState<KeyValueItem?>,
    fromDate: MutableState<SalesReportDate>,
    toDate: MutableState<SalesReportDate>,
    report: SalesReportResponse
): SalesReportResponse {
    val optionLabel = report.option ?: selectedModule.value?.label
    return report.copy(
        option = optionLabel,
        from_display = report.from_display ?: fromDate.value.display,
        to_display = report.to_display ?: toDate.value.display,
        total = salesReportTotals(report)
    )
}

/**
 * Starts a print of the loaded report unless one is already running; when no report is loaded it
 * does nothing.
 */
private fun handlePrint(
    state: MutableState<SalesReportResponse?>,
    auth: AuthViewModel,
    context: Context,
    printerMode: State<String>,
    hasPrinterAddress: State<Boolean>,
    coroutineScope: CoroutineScope,
    selectedModule: MutableState<KeyValueItem?>,
    fromDate: MutableState<SalesReportDate>,
    toDate: MutableState<SalesReportDate>,
    sunmiPrinter: SunmiPrinter,
    positivoPrinter: PositivoPrinterHelper,
    printerJava: PrinterJava,
    printerAddress: androidx.compose.runtime.State<String>
) {
    state.value?.let { report ->
        if (auth.printerOnWork.value) {
            Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
        } else {
            // Only the "esc/pos" mode is checked for a stored printer address; the Sunmi and
            // Positivo modes skip this check.
            if (printerMode.value == "esc/pos" && !hasPrinterAddress.value) {
                Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
            } else {
                // The report is prepared on the calling thread before launching, so later changes
                // to the module or dates do not affect this print.
                val outputReport =
                    reportForOutput(selectedModule, fromDate, toDate, report)
                // The busy flag is set before launching, so a second tap during the same print is
                // refused by the printerOnWork check above.
                auth.setPrinterWork(true)
                coroutineScope.launch {
                    // The busy flag is cleared in finally, so an exception from the print path
                    // still frees the printer for the next tap; the exception itself is not caught
                    // here.
                    val result = try {
                        withContext(Dispatchers.IO) {
                            printReportDone(
                                printerMode,
                                sunmiPrinter,
                                outputReport,
                                positivoPrinter,
                                printerJava,
                                printerAddress
                            )
                        }
                    } finally {
                        auth.setPrinterWork(false)
                    }

                    // Any false result shows the same generic toast, whatever message
                    // printReportDone left in the printer fields.
                    if (!result) {
                        Toast.makeText(
                            context,
                            "FALHA NA IMPRESSÃO, TENTE NOVAMENTE",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
}
