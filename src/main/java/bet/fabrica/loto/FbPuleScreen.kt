/*
 * Shows the current bet slip (pule) from the view model provided by LocalAuth, collects a client
 * name, an optional four-digit gift number and, when the settings ask for it, a CPF, then
 * registers the bet with the server. Remembered boolean flags decide which dialog or bottom sheet
 * is on screen, and each step clears its own flag before it opens the next one. Pressing Pagar may
 * pass through the gift-number sheet first; requestRegister then chooses a payment path from
 * jbSettings, possibly via the payment-choice dialog and the CPF sheet, and every path ends in
 * handleRegister. A successful response either opens the PIX QR dialog, whose confirmation plays a
 * sound, or goes straight to finishBet, which stores the ticket id, clears the bet and opens the
 * ticket screen.
 */
package bet.fabrica.loto

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green600
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps only the digits and caps them at 11, the length of a CPF, so pasted punctuation and extra
 * digits are dropped; for example, "123.456.789-0912" becomes "12345678909".
 */
fun cpfDigits(value: String): String = value.filter(Char::isDigit).take(11)

/**
 * Adds a dot before the 4th and 7th digits and a dash before the 10th, so partial input is
 * formatted as far as it goes: "12345678909" becomes "123.456.789-09" and "12345" becomes
 * "123.45".
 */
fun formatCpf(value: String): String {
    val digits = cpfDigits(value)
    return buildString {
        digits.forEachIndexed { index, char ->
            if (index == 3 || index == 6) append('.')
            if (index == 9) append('-')
            append(char)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FbPuleScreen(controller: NavController? = null) {
    val vm = LocalAuth.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userToken by vm.user_token.collectAsState()
    val fbBet by vm.fbBet.collectAsState()
    val clientName = remember { mutableStateOf("Todos") }
    val giftNumber = remember { mutableStateOf("") }
    val clientDefaultName by vm.clientDefaultName.collectAsState()
    val pinGiftNumber by vm.pinGiftNumber.collectAsState()
    val onRequest = remember { mutableStateOf(false) }
    val dialogRegisterBet = remember { mutableStateOf(false) }
    val dialogGiftNumber = remember { mutableStateOf(false) }
    val dialogAddMore = remember { mutableStateOf(false) }
    // A non-null value shows the QR dialog. It is set only when the server asked for a payment
    // check and returned a payment id.
    val pixPayment = remember { mutableStateOf<JbBetResponse?>(null) }
    val giftSheetState = rememberModalBottomSheetState()
    // Holds raw digits only, at most 11. The dots and dash come only from CpfVisualTransformation,
    // and an empty value is sent as null.
    val document = remember { mutableStateOf("") }
    val dialogDocument = remember { mutableStateOf(false) }
    val documentSheetState = rememberModalBottomSheetState()
    val dialogHasError = remember { mutableStateOf(false) }
    val dialogErrorMessage = remember { mutableStateOf("") }
    // Per-item errors from the last failed registration, matched to items by pule id. They are
    // cleared at the start of every new attempt.
    val puleErrors = remember { mutableStateOf<List<LotoPuleErrorItem>>(emptyList()) }

    // Returns the first error whose pule matches, or an empty string when that item has none.
    fun puleError(pule: String): String = puleErrors.value
        .firstOrNull { it.pule == pule }
        ?.error ?: ""

    val pule_items = fbBet.pule_items
    // Recomputed from the items on every recomposition. It feeds both the total label and the
    // gift-number threshold check.
    val fbPuleTotal = fbPuleTotal(pule_items)
    val jbSettings by vm.jbSettings.collectAsState()

    // Prefill the client name and gift number once from the saved defaults
    LaunchedEffect(true) {
        if (!clientDefaultName.isNullOrEmpty()) {
            clientName.value = clientDefaultName ?: ""
        }
        if (!pinGiftNumber.isNullOrEmpty()) {
            giftNumber.value = pinGiftNumber ?: ""
        }
    }

    // Covers the screen while a registration request is in flight.
    if(onRequest.value) {
        DialogLoader()
    }

    // ---- helpers -----------------------------------------------------------------

    // Launched on the main thread, where it navigates once the server has answered.
    suspend fun handleRegister(checkPix: Boolean) {
        // Drops a second tap while a request is still running, so the same slip is not submitted
        // twice.
        if (onRequest.value) return
        dialogRegisterBet.value = false
        // An empty slip only shows a toast and sends nothing.
        if (pule_items.isEmpty()) {
            Toast.makeText(context, "Adicione ao menos uma aposta", Toast.LENGTH_SHORT).show()
            return
        }
        puleErrors.value = emptyList()
        // The loader flag is set after the early returns, so a rejected tap never leaves the
        // loader on screen.
        onRequest.value = true
        val data = try {
            jbRegisterBet(
                userToken,
                operator = vm.operator.value,
                data = JbBetRequest(
                    client_name = clientName.value,
                    pule_items = pule_items,
                    gift_number = giftNumber.value,
                    check_payment = checkPix,
                    document = document.value.ifEmpty { null }
                )
            )
        } finally {
            // Runs whether jbRegisterBet returns or throws, so the loader never stays stuck on.
            onRequest.value = false
        }
        // The error dialog opens only for a non-empty message, but the per-item errors are always
        // replaced, so rows can show inline errors even when there is no general message.
        if(!data.status) {
            if (data.error.isNotEmpty()) {
                dialogErrorMessage.value = data.error
                dialogHasError.value = true
            }
            puleErrors.value = data.pule_errors
            return
        }
        // A successful status with no content ends silently, and the slip is kept.
        val payment = data.content ?: return
        // A payment check with an id defers finishing until the QR dialog confirms it. Any other
        // successful payment finishes the bet at once.
        if (payment.check_payment && payment.payment_id != null) {
            pixPayment.value = payment
            return
        }
        finishBet(vm, controller, payment)
    }

    // When the settings require a document, the CPF sheet opens instead and its Confirmar button
    // launches the PIX registration. Otherwise the PIX registration starts at once.
    fun startPixRegister() {
        dialogRegisterBet.value = false
        if (jbSettings.requestsDocumentOnPix()) {
            dialogDocument.value = true
            return
        }
        scope.launch(Dispatchers.Main) { handleRegister(checkPix = true) }
    }

    // Both methods enabled opens the choice dialog. Point payment alone registers without PIX, and
    // PIX alone goes through startPixRegister. Null settings count as neither method enabled, so
    // the error dialog is shown.
    fun requestRegister() {
        val payWithPoint = jbSettings?.pay_default == true
        val payWithPix = jbSettings?.pay_pix == true
        when {
            payWithPoint && payWithPix -> dialogRegisterBet.value = true
            payWithPoint -> scope.launch(Dispatchers.Main) { handleRegister(checkPix = false) }
            payWithPix -> startPixRegister()
            else -> {
                dialogErrorMessage.value = "Nenhuma forma de pagamento está habilitada para o ponto."
                dialogHasError.value = true
            }
        }
    }

    // Enables the Pagar button only when at least one item is in the slip.
    val canRegister = pule_items.isNotEmpty()

    // ---- dialogs ---------------------------------------------------------------

    if (dialogHasError.value) { AlertDialog(
        onDismissRequest = { dialogHasError.value = false },
        title = { Text("Atenção") },
        text = { Text(dialogErrorMessage.value, fontSize = 17.sp)  },
        confirmButton = {
            OutlinedButton(onClick = { dialogHasError.value = false }) { Text("OK") }
        }
    ) }

    // True only when the settings exist, the gift number is enabled and the total reaches the
    // minimum. For example, with a minimum of 10, a total of 12.50 opens the gift sheet first,
    // while a total of 8 goes straight to requestRegister.
    val offerGiftNumber = jbSettings?.takeIf {
        it.gift_number_enabled && fbPuleTotal >= it.min_amount_gift_number
    } != null
    // Each button appears only for a payment method the settings enable, so the dialog never
    // offers a disabled method.
    if (dialogRegisterBet.value) {
        AlertDialog(
            onDismissRequest = { dialogRegisterBet.value = false },
            modifier = Modifier.padding(5.dp),
            text = { Text("Escolha a forma de pagamento") },
            confirmButton = {
                if (jbSettings?.pay_pix == true) {
                    OutlinedButton(onClick = { startPixRegister() }) { Text("PIX") }
                }
            },
            dismissButton = {
                val isPay = jbSettings?.pay_default == true
                if (isPay) {
                    OutlinedButton(onClick = {
                        scope.launch(Dispatchers.Main) { handleRegister(checkPix = false) }
                    }) { Text("Pagar") }
                }
            }
        )
    }

    // Dismissing only clears the payment, and the bet stays in the slip. Confirming passes the
    // response on to be finished.
    pixPayment.value?.let {
        DialogQrcodeComponent(
            payment = it,
            operator = vm.operator.value,
            onConfirmed = {
                handlePaymentConfirmed(context, vm, controller, it)
            },
            onDismiss = { pixPayment.value = null }
        )
    }

    // Opened by startPixRegister when the settings require a document for PIX.
    if (dialogDocument.value) {
        ModalBottomSheet(
            onDismissRequest = { dialogDocument.value = false },
            sheetState = documentSheetState
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 30.dp)
            ) {
                Text("CPF do apostador", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.size(4.dp))
                Text(
                    "A banca exige o CPF para gerar o PIX desta aposta.",
                    fontSize = 14.sp,
                    color = Gray400
                )
                Spacer(modifier = Modifier.size(15.dp))
                OutlinedTextField(
                    value = document.value,
                    onValueChange = { document.value = cpfDigits(it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("000.000.000-00") },
                    visualTransformation = CpfVisualTransformation,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                    shape = RoundedCornerShape(4.dp)
                )
                Spacer(modifier = Modifier.size(20.dp))
                // Enabled only at exactly 11 digits, and only the count is checked here. The sheet
                // is closed before the registration coroutine starts.
                Button(
                    onClick = {
                        dialogDocument.value = false
                        scope.launch(Dispatchers.Main) { handleRegister(checkPix = true) }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = document.value.length == 11,
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Green600)
                ) { Text("Confirmar") }
            }
        }
    }

    // Opened from Pagar when offerGiftNumber holds; both buttons here continue into
    // requestRegister.
    if (dialogGiftNumber.value) {
        ModalBottomSheet(
            onDismissRequest = { dialogGiftNumber.value = false },
            sheetState = giftSheetState
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 30.dp)
            ) {
                Text("Milhar brinde", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.size(4.dp))
                Text(
                    "Digite os quatro dígitos da milhar.",
                    fontSize = 14.sp,
                    color = Gray400
                )
                Spacer(modifier = Modifier.size(15.dp))
                OutlinedTextField(
                    value = giftNumber.value,
                    onValueChange = { giftNumber.value = it.filter(Char::isDigit).take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("0000") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                    shape = RoundedCornerShape(4.dp)
                )
                Spacer(modifier = Modifier.size(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    // Clears any typed or prefilled gift number, so registration sends an empty
                    // gift number.
                    OutlinedButton(
                        onClick = {
                            giftNumber.value = ""
                            dialogGiftNumber.value = false
                            requestRegister()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        shape = RoundedCornerShape(4.dp)
                    ) { Text("Sem milhar") }
                    Button(
                        onClick = {
                            if (giftNumber.value.length != 4) {
                                Toast.makeText(context, "Digite uma milhar", Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            dialogGiftNumber.value = false
                            requestRegister()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Green600)
                    ) { Text("Confirmar") }
                }
            }
        }
    }

    // The content is built only when a controller exists. Without one, the dialog has no body and
    // no buttons and closes only when dismissed.
    if (dialogAddMore.value) {
        AlertDialog(
            onDismissRequest = { dialogAddMore.value = false },
            confirmButton = {},
            title = { Text("Adicionar mais") },
            text = { controller?.let { FbPuleAddMoreContent(dialogAddMore, vm, it).Content() } }
        )
    }

    // ---- UI ----------------------------------------------------------------------

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            FbStepHeader(controller, 5)
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
            ) {
                // Rows are keyed by item id, so removing one keeps the other rows stable. Each row
                // gets the error text registered for its id.
                items(pule_items, key = { it.id }) { item ->
                    FbPuleItemComponent(
                        item = item,
                        error = puleError(item.id),
                        onRemove = { handleRemove(vm, item.id) }
                    )
                }
                // A trailing item, shown as a placeholder only when the slip is empty.
                item {
                    if (pule_items.isEmpty()) {
                        Text("Nenhuma aposta adicionada")
                    }
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                OutlinedTextField(
                    value = clientName.value,
                    onValueChange = { clientName.value = it },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    placeholder = { Text("Nome do cliente") },
                    singleLine = true,
                    shape = RoundedCornerShape(4.dp)
                )
                Spacer(modifier = Modifier.size(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Total da pule", fontSize = 16.sp)
                    Text("R$ ${formatCurrency(fbPuleTotal)}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(modifier = Modifier.size(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { dialogAddMore.value = true },
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Gray200)
                    ) { Text("Adicionar mais") }
                    // Opens the gift-number sheet first when it is offered. Otherwise it goes
                    // straight to payment selection.
                    Button(
                        onClick = {
                            if (offerGiftNumber) {
                                dialogGiftNumber.value = true
                            } else {
                                requestRegister()
                            }
                        },
                        modifier = Modifier.weight(1f).height(50.dp),
                        enabled = canRegister,
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Green600)
                    ) { Text("Pagar") }
                }
            }
        }
    }
}

/**
 * A tappable gray card with a label and a hint. The padding before the background leaves a 4 dp
 * gap outside the card, and the padding after clickable gives a 12 dp inset inside the tappable
 * area.
 */
@Composable
fun FbAddMoreOption(
    label: String,
    hint: String,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(Gray200)
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(hint, fontSize = 13.sp, color = Gray400)
    }
}

/**
 * Closes the add-more dialog, restarts the bet flow in the view model from the given step and
 * navigates to the given route. With a null controller, the bet state is still reset but nothing
 * navigates.
 */
fun handleAddMore(dialogAddMore: MutableState<Boolean>, vm: AuthViewModel, controller: NavController?, from: String, route: String) {
    dialogAddMore.value = false
    vm.restartFbBetFrom(from)
    controller?.navigate(route)
}

/**
 * Removes every item with that id through the view model. The collected fbBet flow then recomposes
 * the list and the total.
 */
internal fun handleRemove(vm: AuthViewModel, id: String) {
    vm.updateFbBet { current ->
        current.copy(pule_items = current.pule_items.filter { it.id != id })
    }
}

/**
 * Stores the ticket id before clearing the bet, then opens "jb-ticket" with the back stack popped
 * up to "home", so going back returns home rather than to the emptied slip.
 */
private fun finishBet(vm: AuthViewModel, controller: NavController?, payment: JbBetResponse) {
    vm.setJbTicketId(payment.ticket_id)
    vm.clearFbBet()
    controller?.navigate("jb-ticket") { popUpTo("home") }
}

/**
 * Called from the QR dialog's onConfirmed. It starts the sound and finishes the bet right away,
 * without waiting for playback to end.
 */
private fun handlePaymentConfirmed(context: Context, vm: AuthViewModel, controller: NavController?, payment: JbBetResponse) {
    // MediaPlayer.create returns null when the sound can't be prepared. The bet is finished either
    // way. The player is released once the sound has played.
    val notification = MediaPlayer.create(context, R.raw.payment)
    notification?.setOnCompletionListener { it.release() }
    notification?.start()
    finishBet(vm, controller, payment)
}
