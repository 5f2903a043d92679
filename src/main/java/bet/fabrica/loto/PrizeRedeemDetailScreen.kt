/*
 * Shows the prize redeem held in the view model as a receipt-style screen and lets the operator
 * confirm its payment and print the comprovante. The composable reads the redeem and printer
 * settings as Compose State and keeps three screen-local states: the print timestamp, the loading
 * flag and the confirm error. An unpaid redeem offers a confirm button that launches
 * handleConfirm, which calls confirmPrizeRedeem, stores a paid copy and then calls handlePrint. A
 * paid but unprinted redeem offers a print button that calls handlePrint directly. handlePrint
 * guards on the view model's printerOnWork flag, prints off the main thread and stores a printed
 * copy on success.
 */
package bet.fabrica.loto

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Red400
import bet.fabrica.loto.ui.theme.Yellow100
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders nothing and lets the effect pop the screen when no redeem is active. The bottom area
 * changes with the redeem's paid and printed flags. The State objects collected here, not their
 * values, go to the handlers, so a click reads the printer mode, address, token and settings
 * current at that moment.
 */
@Composable
fun PrizeRedeemDetailScreen(controller: NavController? = null) {
    // The model provided through LocalAuth is the AuthViewModel the handlers receive, and it owns
    // the redeem and all printer state.
    val model = LocalAuth.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val plugin = PrinterJava()
    // remember keeps one SunmiPrinter and one PositivoPrinterHelper for as long as the screen
    // stays composed, each built from the current context.
    val sunmiPrinter = remember { SunmiPrinter(context) }
    val positivoPrinter = remember { PositivoPrinterHelper(context) }
    val state = model.prizeRedeem.collectAsState()
    val userToken = model.user_token.collectAsState()
    val appSettings = model.appSettings.collectAsState()
    val bitmap = model.appLogoBitmap.collectAsState()
    val hasPrinterAddress = model.hasPrinterAddress.collectAsState()
    val printerAddress = model.printerAddress.collectAsState()
    val printerMode = model.printerMode.collectAsState()
    // Starts with a timestamp taken when the screen first composes. handlePrint replaces it just
    // before printing, so the "Impressão" line and the printout carry the same value.
    val printedAt = remember { mutableStateOf(prizeRedeemPrintedAt()) }
    // Shows DialogLoader while true and also makes handleConfirm ignore a second tap until the
    // server call returns.
    val loading = remember { mutableStateOf(false) }
    // Null hides the red error box. handleConfirm sets it when the server gives no message and
    // clears it at the start of the next attempt.
    val confirmError = remember { mutableStateOf<String?>(null) }

    // Keyed on the redeem itself, so the effect runs again on every new value, including the
    // copies stored after payment and printing, and it only acts on null.
    LaunchedEffect(state.value) {
        // No active prize: go back. Only this screen is popped, and only while it is on the back
        // stack: the back arrow clears the redeem and pops it itself, and the screen still
        // recomposes while it leaves.
        if (state.value == null) controller?.popBackStack("prize-redeem-detail", true)
    }

    // Ends this composition early when the redeem is null, so nothing below reads a missing redeem
    // during the frame before the pop.
    val redeem = state.value ?: return
    // The captions and the padding width for each line's four fields depend on the redeem's
    // modality.
    val labels = prizeRedeemLabels(redeem.modality)
    // Drawn before the Box and outside it, while loading is true.
    if (loading.value) DialogLoader()
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Yellow100), contentAlignment = Alignment.TopStart) {

        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .padding(top = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = {
                        model.clearPrizeRedeem()
                        controller?.popBackStack()
                    }
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Sair"
                    )
                }
                Text(
                    modifier = Modifier,
                    text = "Resgate de prêmio",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // weight(1f) gives the scrolling details all height left after the title row and the
            // action column. The action column below therefore stays visible however long the list
            // of lines is.
            Column(
                modifier = Modifier
                    .weight(weight = 1f)
                    .fillMaxWidth()
                    .padding(horizontal = 25.dp, vertical = 10.dp)
                    .verticalScroll(state = rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The logo row appears only once the view model holds a bitmap, and the details
                // start at the ticket line while it is null.
                bitmap.value?.let {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = "logo",
                            modifier = Modifier
                                .padding(15.dp)
                                .fillMaxWidth()
                        )
                    }
                }
                // Header captions go through prizeRedeemLabel with a shared width of 7. The
                // per-line captions further down use the modality's labels.size instead, and all
                // of them use a monospace font.
                Text(
                    modifier = Modifier,
                    text = prizeRedeemLabel("BILHETE", 7) + redeem.coupon,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.size(3.dp))
                Text(
                    modifier = Modifier,
                    text = prizeRedeemLabel("PONTO", 7) + redeem.seller_name,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.size(3.dp))
                Text(
                    modifier = Modifier,
                    text = prizeRedeemLabel("CLIENTE", 7) + redeem.client_name,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.size(3.dp))
                // Date and time use fixed literal prefixes rather than prizeRedeemLabel.
                Text(
                    modifier = Modifier,
                    text = "DATA REALIZACAO: ${redeem.created_date}",
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.size(3.dp))
                Text(
                    modifier = Modifier,
                    text = "HORA REALIZACAO: ${redeem.created_time}",
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.size(10.dp))
                HorizontalDivider(
                    thickness = 1.dp,
                    color = Color.DarkGray
                )
                Spacer(modifier = Modifier.size(10.dp))
                // A divider goes only between lines (index > 0), because the header divider above
                // already opens the list. With three lines that gives two inner dividers, and with
                // no lines the header divider is followed straight by the total's divider.
                redeem.lines.forEachIndexed { index, line ->
                    if (index > 0) {
                        Spacer(modifier = Modifier.size(10.dp))
                        HorizontalDivider(
                            thickness = 1.dp,
                            color = Color.DarkGray
                        )
                        Spacer(modifier = Modifier.size(10.dp))
                    }
                    Text(
                        modifier = Modifier,
                        text = prizeRedeemLabel(labels.extraction, labels.size) + line.extraction,
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.size(3.dp))
                    Text(
                        modifier = Modifier,
                        text = prizeRedeemLabel(labels.market, labels.size) + line.market,
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.size(3.dp))
                    Text(
                        modifier = Modifier,
                        text = prizeRedeemLabel(labels.pick, labels.size) + line.pick,
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(modifier = Modifier.size(3.dp))
                    // The amount is prefixed with "R$ " and formatted by formatCurrency, the same
                    // way as the total.
                    Text(
                        modifier = Modifier,
                        text = prizeRedeemLabel(labels.amount, labels.size) + "R$ ${formatCurrency(line.amount)}",
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                Spacer(modifier = Modifier.size(10.dp))
                HorizontalDivider(
                    thickness = 1.dp,
                    color = Color.DarkGray
                )
                Spacer(modifier = Modifier.size(10.dp))
                // The total comes from redeem.total as stored and is not summed from the lines
                // shown above.
                Text(
                    modifier = Modifier,
                    text = "TOTAL: R$ ${formatCurrency(redeem.total)}",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace
                )
                Spacer(modifier = Modifier.size(15.dp))
                Text(
                    modifier = Modifier,
                    text = "Impressão:",
                    color = Gray400,
                    fontSize = 13.sp
                )
                // Shows the screen-local timestamp, so a reprint after the screen recomposes shows
                // the time of the last print attempt.
                Text(
                    modifier = Modifier,
                    text = printedAt.value,
                    color = Gray400,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.size(20.dp))
            }
            // This column sits outside the scrolling one, so the error box and the buttons are
            // always on screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The error box is placed above the buttons and only while confirmError holds
                // text.
                confirmError.value?.let {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(BorderStroke(2.dp, Red400))
                            .background(Color.White)
                            .padding(15.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            modifier = Modifier,
                            text = it,
                            color = Red400,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    Spacer(modifier = Modifier.size(10.dp))
                }
                // Three cases: unpaid gives the confirm button, paid but unprinted gives the
                // status text and a print button, and paid and printed gives the status text only.
                if (redeem.paid) {
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = if (redeem.printed) "PAGAMENTO CONFIRMADO E IMPRESSO" else "PAGAMENTO CONFIRMADO",
                        color = Green600,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    if (!redeem.printed) {
                        Spacer(modifier = Modifier.size(10.dp))
                        // Calls handlePrint directly: the redeem is already paid, so no server
                        // call is needed before printing.
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Green600),
                            onClick = {
                                handlePrint(
                                    appSettings, model, context, printerMode, hasPrinterAddress,
                                    printedAt, scope, sunmiPrinter, positivoPrinter, plugin,
                                    printerAddress, redeem
                                )
                            }
                        ) {
                            Text(
                                modifier = Modifier.fillMaxWidth(),
                                text = "IMPRIMIR COMPROVANTE",
                                color = Color.White,
                                textAlign = TextAlign.Center,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Normal,
                                letterSpacing = 1.sp,
                            )
                        }
                    }
                } else {
                    // Confirmation suspends on a network call, so it runs in the composition's
                    // coroutine scope, which is cancelled if the screen leaves composition.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Green600),
                        onClick = {
                            scope.launch {
                                // Receives the printing dependencies too, because a successful
                                // confirmation goes straight on to printing.
                                handleConfirm(
                                    loading, confirmError, userToken, model, redeem, context,
                                    appSettings, printerMode, hasPrinterAddress, printedAt,
                                    scope, sunmiPrinter, positivoPrinter, plugin, printerAddress
                                )
                            }
                        }
                    ) {
                        Text(
                            modifier = Modifier.fillMaxWidth(),
                            text = "PAGAR APÓS VALIDAR CPF",
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Normal,
                            letterSpacing = 1.sp,
                        )
                    }
                }
            }
        }
    }
}

// Prints the comprovante of a paid redeem that has not been printed yet.
private fun handlePrint(
    appSettings: State<AppSettings?>,
    model: AuthViewModel,
    context: Context,
    printerMode: State<String>,
    hasPrinterAddress: State<Boolean>,
    printedAt: MutableState<String>,
    scope: CoroutineScope,
    sunmiPrinter: SunmiPrinter,
    positivoPrinter: PositivoPrinterHelper,
    plugin: PrinterJava,
    printerAddress: State<String>,
    redeem: PrizeRedeem,
) {
    // Read once into a local val so the null check below smart-casts it for use inside the
    // launched lambda.
    val settings = appSettings.value
    // A redeem that is unpaid or already printed makes the call do nothing, for example a late
    // second tap after printing succeeded.
    if (redeem.paid && !redeem.printed) {
        // Checks run in order: a print already running, then the esc/pos mode, the only mode that
        // needs a selected printer address, then missing settings. The first failing check shows
        // its Toast and ends the call.
        if (model.printerOnWork.value) {
            return Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
        } else if (printerMode.value == "esc/pos" && !hasPrinterAddress.value) {
            return Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
        } else if (settings == null) {
            return Toast.makeText(context, "Configurações não carregadas", Toast.LENGTH_SHORT).show()
        }

        // The new timestamp is copied into a local before the launch, so the printer gets exactly
        // the value now shown on screen.
        printedAt.value = prizeRedeemPrintedAt()
        val printedAtValue = printedAt.value
        // Set before launching rather than inside the job, so a tap that arrives before the
        // coroutine starts already sees a print in progress.
        model.setPrinterWork(true)

        // The job starts on Main and moves only the printer call to IO, which keeps blocking
        // printer I/O off the UI thread.
        scope.launch(Dispatchers.Main) {
            val result = try {
                withContext(Dispatchers.IO) {
                    // Chosen by the mode at print time. "sunmi" returns its own result, "positivo"
                    // always counts as success once its call returns, and any other value,
                    // "esc/pos" included, goes to the plugin with the stored printer address.
                    when (printerMode.value) {
                        "sunmi" -> sunmiPrinter.printPrizeRedeem(redeem, settings, printedAtValue)
                        "positivo" -> {
                            positivoPrinter.printPrizeRedeem(redeem, settings, printedAtValue)
                            true
                        }
                        else -> plugin.printPrizeRedeem(
                            printerAddress.value,
                            redeem,
                            settings,
                            printedAtValue
                        )
                    }
                }
            } finally {
                // Clears the busy flag whether the print returns or throws, so a failed print
                // never blocks later attempts. An exception still ends the job after this runs.
                model.setPrinterWork(false)
            }
            // This runs after withContext has returned, back on the main thread the job was
            // launched on, so updating state and showing a Toast happen off the IO thread.
            if (result) {
                // Storing a copy with printed = true changes the status text and removes the print
                // button through the redeem state.
                model.setPrizeRedeem(redeem.copy(printed = true))
            } else {
                // On failure the stored redeem stays unprinted, so the print button remains for a
                // retry.
                Toast.makeText(context, "FALHA NA IMPRESSÃO, TENTE NOVAMENTE", Toast.LENGTH_LONG).show()
            }
        }
    }
}

// Confirms the payment server-side, marks the redeem as paid on success,
// then prints the comprovante.
private suspend fun handleConfirm(
    loading: MutableState<Boolean>,
    confirmError: MutableState<String?>,
    userToken: State<String>,
    model: AuthViewModel,
    redeem: PrizeRedeem,
    context: Context,
    appSettings: State<AppSettings?>,
    printerMode: State<String>,
    hasPrinterAddress: State<Boolean>,
    printedAt: MutableState<String>,
    scope: CoroutineScope,
    sunmiPrinter: SunmiPrinter,
    positivoPrinter: PositivoPrinterHelper,
    plugin: PrinterJava,
    printerAddress: State<String>,
) {
    // The check and the assignment to true both run before the first suspension, so a second tap
    // on the main thread sees loading already set.
    if (loading.value) return
    // Clears the previous failure so the red box does not stay up while a new attempt runs.
    confirmError.value = null
    loading.value = true
    // The finally hides the loader even if the call throws. The exception then leaves this
    // function and the launched job without setting confirmError.
    val result = try {
        confirmPrizeRedeem(userToken.value, model.operator.value, redeem.modality, redeem.id)
    } finally {
        loading.value = false
    }
    // Success is judged only by a non-null message. Without one, the server's error text is shown,
    // or a fixed fallback if error is also null.
    if (result.message == null) {
        confirmError.value = result.error ?: "Não foi possível confirmar o pagamento."
        return
    }

    // Printing uses this paid copy, not the original argument, because handlePrint does nothing
    // for a redeem whose paid flag is false.
    val paidRedeem = redeem.copy(paid = true)
    model.setPrizeRedeem(paidRedeem)
    // The Toast and handlePrint run on Main. handlePrint only launches its print job into scope,
    // so this returns without waiting for the printer.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        handlePrint(
            appSettings, model, context, printerMode, hasPrinterAddress, printedAt,
            scope, sunmiPrinter, positivoPrinter, plugin, printerAddress, paidRedeem
        )
    }
}
