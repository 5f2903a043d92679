/*
 * Shows the lottery draw results for one date and lets the operator print, share or copy them. The
 * screen reads the token, operator, settings, printer state and chosen extraction entries from the
 * shared auth view model. It fetches the draws through searchJbResults inside a launched effect
 * and shows a loader until that fetch returns. Each draw row prints through resultDrawPrint, which
 * maps the draw with toResultItem and runs the printer call on the IO dispatcher while the view
 * model's busy flag is set. The bottom actions share or copy text built by buildResultShareText
 * and resultPrizeLine, or share ResultDrawShareContent rendered to a bitmap.
 */
package bet.fabrica.loto

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Yellow100
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ResultDrawScreen(controller: NavController? = null, date: String?) {
    val authViewModel = LocalAuth.current
    val context       = LocalContext.current
    val scope         = rememberCoroutineScope()
    val clipboard     = LocalClipboardManager.current
    // This one is built anew on every recomposition, while the two helpers below are kept across
    // recompositions by remember.
    val printerJava   = PrinterJava()
    val sunmiPrinter        = remember { SunmiPrinter(context) }
    val positivoPrinterHelper = remember { PositivoPrinterHelper(context) }

    // These are State holders, not plain values. The print button passes several of them on
    // unread, so resultDrawPrint sees the values current at click time.
    val userToken      = authViewModel.user_token.collectAsState()
    val appSettings    = authViewModel.appSettings.collectAsState()
    val selectedGroup  = authViewModel.resultSelection.collectAsState()
    val hasPrinterAddr = authViewModel.hasPrinterAddress.collectAsState()
    val printerAddr    = authViewModel.printerAddress.collectAsState()
    val printerMode    = authViewModel.printerMode.collectAsState()

    var draws       = remember { mutableStateOf<List<JbResultDraw>>(emptyList()) }
    val isReady     = remember { mutableStateOf(false) }
    val loadError   = remember { mutableStateOf<String?>(null) }

    // Left empty when date is null; in that case the effect below leaves the screen before
    // anything is shown.
    val dateShow = date?.let { formatDate(it) } ?: ""

    // Keyed on both date and the selection, so choosing other extractions refetches; a key change
    // cancels any fetch still running and starts a new one.
    LaunchedEffect(date, selectedGroup.value) {
        if (date == null || selectedGroup.value.isEmpty()) {
            controller?.popBackStack()
            return@LaunchedEffect
        }
        // Reset so a refetch shows the loader again instead of the previous results.
        isReady.value = false

        // Read once per run and not a key, so a later operator change alone does not trigger a
        // refetch.
        val operator = authViewModel.operator.value
        // Each entry is split on "|" and its first two pieces become the query's two arguments;
        // missing pieces become "" and extra pieces are dropped. For example, "X|Y|Z" gives ("X",
        // "Y") and "X" gives ("X", "").
        val extractions = selectedGroup.value.map { entry ->
            val parts = entry.split("|")
            JbResultExtractionQuery(
                parts.getOrElse(0) { "" },
                parts.getOrElse(1) { "" },
            )
        }

        // null here means the request failed, while an empty list means it succeeded with no
        // draws; the footer item below tells the two apart.
        val result = searchJbResults(userToken.value, operator, date, extractions)
        draws.value = result ?: emptyList()
        loadError.value = if (result == null)
            "Não foi possível carregar os resultados. Verifique a conexão e tente novamente."
        else null
        isReady.value = true
    }

    // Returning before any layout keeps the list from flashing stale or empty content while the
    // fetch runs.
    if (!isReady.value) {
        AppLoader()
        return
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {

        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {

            ScreenHeader(controller, "RESULTADOS · $dateShow")

            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
            ) {
                // Lazy list keys must be unique, so the response must not hold two draws with the
                // same lottery and extraction pair.
                items(
                    draws.value,
                    key = { "${it.lottery}|${it.extraction}" }
                ) { draw ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(
                            modifier          = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text       = draw.label,
                                fontWeight = FontWeight.W600,
                                modifier   = Modifier.weight(1f),
                            )
                            // The button's shape and colour are set here, while the printing
                            // itself goes through resultDrawPrint with the shared printer helpers
                            // and scope.
                            Button(
                                shape          = RoundedCornerShape(4.dp),
                                colors         = ButtonDefaults.buttonColors(containerColor = Green600),
                                contentPadding = PaddingValues(0.dp),
                                onClick        = {
                                    resultDrawPrint(
                                        appSettings       = appSettings,
                                        authViewModel     = authViewModel,
                                        context           = context,
                                        printerMode       = printerMode,
                                        hasPrinterAddress = hasPrinterAddr,
                                        scope             = scope,
                                        sunmiPrinter      = sunmiPrinter,
                                        positivoHelper    = positivoPrinterHelper,
                                        printerJava       = printerJava,
                                        printerAddress    = printerAddr,
                                        draw              = draw,
                                    )
                                },
                            ) {
                                Icon(Icons.Default.Print, contentDescription = "Imprimir", modifier = Modifier.size(20.dp))
                            }
                        }
                        draw.items.forEach { prize ->
                            Text(resultPrizeLine(prize))
                        }
                    }
                }

                item {
                    Column(
                        modifier            = Modifier.fillMaxWidth().padding(vertical = 20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // loadError is set only when the fetch returned null, and then draws is
                        // empty, so the share row below stays hidden whenever this message shows.
                        if (loadError.value != null) {
                            Text(
                                loadError.value!!,
                                color      = Color.Red,
                                fontWeight = FontWeight.W600,
                                textAlign  = TextAlign.Center,
                            )
                        } else if (draws.value.isEmpty()) {
                            Text("Nenhum resultado para as extrações escolhidas.", color = Color.Gray, textAlign = TextAlign.Center)
                        }
                    }
                }
            }

            // Share and copy actions below the list
            if (draws.value.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(15.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Share as image
                        Button(
                            onClick = {
                                val bmp = generateBitmap(context) {
                                    // draws.value is read when the button is clicked, so the image
                                    // always matches the list on screen.
                                    ResultDrawShareContent(dateShow, draws.value)
                                }
                                shareBitmap(context, bmp)
                            },
                            modifier = Modifier.weight(1f).height(50.dp),
                            shape    = RoundedCornerShape(4.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = Green600),
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) {
                            Text("IMAGEM")
                        }

                        // Share as text
                        Button(
                            onClick = {
                                shareResultText(context, buildResultShareText(dateShow, draws.value))
                            },
                            modifier = Modifier.weight(1f).height(50.dp),
                            shape    = RoundedCornerShape(4.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = Green600),
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) {
                            Text("TEXTO")
                        }

                        // Copy to clipboard
                        Button(
                            onClick = {
                                clipboard.setText(AnnotatedString(buildResultShareText(dateShow, draws.value)))
                                Toast.makeText(context, "Resultados copiados", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.weight(1f).height(50.dp),
                            shape    = RoundedCornerShape(4.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = Gray200),
                            contentPadding = PaddingValues(horizontal = 4.dp),
                        ) {
                            Text("COPIAR", color = Color.Black)
                        }
                    }
                }
            }
        }
    }
}

// ─── fetch ────────────────────────────────────────────────────────────────────

suspend fun searchJbResults(
    token:       String,
    operator:    String,
    date:        String,
    extractions: List<JbResultExtractionQuery>,
): List<JbResultDraw>? = withContext(Dispatchers.IO) {
    // Any exception from the call or from parsing is logged under the tag "JbResults" and turned
    // into null, so callers see one failure value.
    try {
        val response = RetrofitClient.apiService.getJbResults(
            token,
            operator,
            JbResultsRequest(date, extractions),
        )
        // A non-2xx status yields null; a 2xx reply with no body yields an empty list, so the
        // screen shows the "no results" message rather than the error.
        if (response.isSuccessful) response.body() ?: emptyList() else null
    } catch (e: Exception) {
        Log.d("JbResults", e.message.toString())
        null
    }
}

// ─── print ────────────────────────────────────────────────────────────────────

fun resultDrawPrint(
    appSettings: State<AppSettings?>,
    authViewModel: AuthViewModel,
    context: Context,
    printerMode: State<String>,
    hasPrinterAddress: State<Boolean>,
    scope: CoroutineScope,
    sunmiPrinter: SunmiPrinter,
    positivoHelper: PositivoPrinterHelper,
    printerJava: PrinterJava,
    printerAddress: State<String>,
    draw: JbResultDraw,
) {
    val settings = appSettings.value
    // The busy check comes first, so a second tap while a job is printing is rejected before any
    // other check runs.
    if (authViewModel.printerOnWork.value) {
        Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
        return
    }
    // Only the "esc/pos" mode needs a chosen printer address; any other mode passes this check.
    if (printerMode.value == "esc/pos" && !hasPrinterAddress.value) {
        Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
        return
    }
    // settings is taken once above, so the print job uses this snapshot even if the settings
    // change while it runs.
    if (settings == null) {
        Toast.makeText(context, "Configurações não carregadas", Toast.LENGTH_SHORT).show()
        return
    }

    // The draw is mapped on the caller's thread before the busy flag is set, so a failure here
    // leaves the flag untouched.
    val resultItem = toResultItem(draw)
    // The flag is set synchronously before launch, so a tap that lands before the coroutine starts
    // still finds the printer busy.
    authViewModel.setPrinterWork(true)
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                printDrawResult(
                    printerMode     = printerMode,
                    sunmiPrinter    = sunmiPrinter,
                    positivoPrinter = positivoHelper,
                    printerJava     = printerJava,
                    printerAddress  = printerAddress,
                    resultItem      = resultItem,
                    settings        = settings,
                )
            }
        } finally {
            // Runs when printing throws or the scope is cancelled as the screen leaves
            // composition; without it the flag would stay set and every later print would be
            // rejected.
            authViewModel.setPrinterWork(false)
        }
    }
}

// ─── share helpers ────────────────────────────────────────────────────────────

fun buildResultShareText(dayLabel: String, draws: List<JbResultDraw>): String {
    // Each draw becomes a block of its label followed by one resultPrizeLine per prize, joined by
    // single newlines.
    val blocks = draws.map { draw ->
        (listOf(draw.label) + draw.items.map { resultPrizeLine(it) }).joinToString("\n")
    }
    // The header and the blocks are separated by blank lines. For example, one draw "A" with two
    // prizes gives "RESULTADOS · d", a blank line, "A", then the two prize lines.
    return (listOf("RESULTADOS · $dayLabel") + blocks).joinToString("\n\n")
}

fun shareResultText(context: Context, text: String) {
    // A plain-text ACTION_SEND intent carries the text as EXTRA_TEXT.
    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, text)
        type = "text/plain"
    }
    // Wrapping the intent in a chooser makes the user pick the target app on every share instead
    // of reusing a default.
    context.startActivity(Intent.createChooser(intent, "Compartilhar via"))
}

// ─── helpers ──────────────────────────────────────────────────────────────────

fun resultPrizeLine(prize: JbResultPrize): String =
    "${prize.position}: ${resultNumber(prize.result)}  G.${prize.group}  ${prize.animal.uppercase()}"

/**
 * Builds the receipt model for printing, with the fixed type "traditional" and the draw date
 * passed through formatDate. Group and animal are joined with one space here, unlike the two
 * spaces in resultPrizeLine.
 */
fun toResultItem(draw: JbResultDraw): ResultItem = ResultItem(
    draw.label,
    "traditional",
    formatDate(draw.date),
    draw.items.map { prize ->
        ResultItemDetail(
            prize.position,
            resultNumber(prize.result),
            "G.${prize.group} ${prize.animal.uppercase()}",
        )
    },
)

/** JbResultPrize.result = "1234" → "1.234" */
fun resultNumber(value: String): String {
    // Padding to four digits makes sure at least one digit stays before the dot. For example, "57"
    // becomes "0057" and then "0.057", and "" becomes "0.000".
    val padded = value.padStart(4, '0')
    // Longer values keep every digit, so "12345" gives "12.345".
    return "${padded.dropLast(3)}.${padded.takeLast(3)}"
}

// ─── bitmap content ───────────────────────────────────────────────────────────

@Composable
fun ResultDrawShareContent(
    dayLabel: String,
    draws: List<JbResultDraw>,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first. background comes before padding, so the 16dp padding
    // area is filled with the yellow colour too.
    Column(
        modifier            = modifier.background(Yellow100).padding(16.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text       = "RESULTADOS · $dayLabel",
            fontSize   = 22.sp,
            fontWeight = FontWeight.W600,
        )
        Spacer(Modifier.size(12.dp))

        // Same layout order as buildResultShareText: label, then one row per prize, with extra
        // space after each draw.
        draws.forEach { draw ->
            Text(draw.label, fontSize = 20.sp, fontWeight = FontWeight.W600)
            Spacer(Modifier.size(4.dp))
            draw.items.forEach { prize ->
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Absolute.Left,
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    Text(prize.position, fontSize = 20.sp)
                    Spacer(Modifier.size(10.dp))
                    // The number is shown in the same dotted form as the text share and the
                    // printed receipt.
                    Text(resultNumber(prize.result), fontSize = 20.sp, fontWeight = FontWeight.W600)
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text     = "G.${prize.group}  ${prize.animal.uppercase()}",
                        fontSize = 20.sp,
                        color    = Color.Gray,
                    )
                }
            }
            Spacer(Modifier.size(14.dp))
        }
    }
}
