/*
 * Shows the operator's tickets filtered by modality, status, day and coupon, and lets the user
 * open a ticket or cancel a pending one. TicketsScreen keeps every filter, the result list and the
 * dialog flags in remembered MutableStates. A filter change or BUSCAR launches a coroutine that
 * calls handleSearch. handleSearch awaits searchtickets, which calls the API on the IO dispatcher,
 * then replaces the list and clears onRequest, which hides the loader. Cancelling goes
 * CancelButton, then the confirmation dialog, then handleCancelTicket and cancelTicket, then a
 * toast, then handleSearch again with the same filters. The generate functions build the option
 * lists for the Select dropdowns, and StatusComponent maps status codes to a label and colour.
 */
package bet.fabrica.loto

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Red400
import bet.fabrica.loto.ui.theme.ColorWinner
import bet.fabrica.loto.ui.theme.ColorRefused
import bet.fabrica.loto.ui.theme.ColorCanceled
import bet.fabrica.loto.ui.theme.ColorLose
import bet.fabrica.loto.ui.theme.ColorPending
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Draws a cancel row only when the ticket's modality has its matching permission in
 * settings.permissions. "2p500" needs cancel_ticket_2p500, "traditional" needs cancel_ticket_jb
 * and "loto" needs cancel_ticket_loto. Any other modality, or a missing permission, draws nothing.
 * The two println calls write the modality and permissions to standard output on every
 * recomposition.
 */
@Composable
fun CancelButton(status: String,settings:AppSettings,modality: String,clickCancel: ()->Unit) {
    println("modulo "+modality)
    println(settings.permissions);

    // && binds tighter than ||, so each modality is tested only against its own permission. For
    // example, modality "loto" with only cancel_ticket_jb granted gives false.
    if(modality == "2p500" && settings.permissions.contains("cancel_ticket_2p500") || modality == "traditional" && settings.permissions.contains("cancel_ticket_jb") || modality == "loto" && settings.permissions.contains("cancel_ticket_loto")) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
        // The button is shown for every status once permitted. Unless status is "pending", a click
        // does nothing and the button is drawn at 65% opacity.
        Button(
            onClick = {
                if (status == "pending") {
                    clickCancel()
                }
            },
            modifier = Modifier
                .weight(0.5f)
                .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
                .then(if (status != "pending") Modifier.alpha(0.65f) else Modifier),
            shape = RoundedCornerShape(0.dp),
            colors = ButtonDefaults.buttonColors(Green600),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)
        ) {
            Text("CANCELAR", color = Color.White, fontWeight = FontWeight.SemiBold)
        }

        // This empty row takes weight 0.7 against the button's 0.5, so the button fills 0.5 / 1.2,
        // about 42% of the row width.
        Row(modifier = Modifier.weight(0.7f)){

        }

        }
    }

}

/**
 * Holds all screen state in remember blocks, so it survives recomposition but not leaving the
 * composition. Ticket cards are drawn from the tickets list, with a filter bar overlaid at the
 * bottom. controller defaults to null, and then opening a ticket does nothing.
 */
@Composable
fun TicketsScreen(controller: NavController? = null) {
    val scope = rememberCoroutineScope()
    val model = LocalAuth.current
    val userToken = model.user_token.collectAsState()
    val appSettings  = model.appSettings.collectAsState()
    val isTokenLoaded = model.isTokenLoaded.collectAsState()
    // remember has no key, so the options are built once from the settings present at first
    // composition. Later changes to appSettings do not rebuild them.
    val modality_options = remember { mutableStateOf(generateModalities(appSettings.value)) }
    // Requires at least one available modality; the first one becomes the initial filter. With
    // null settings the list is empty and indexing [0] throws.
    val selectedModality = remember { mutableStateOf(modality_options.value[0]) }
    val status_options = remember { mutableStateOf(generateStatus()) }
    // The first status entry, "all", is the default.
    val selectedStatus = remember { mutableStateOf(status_options.value[0]) }
    val dates = remember{ mutableStateOf(generateDateList()) }
    // Entry 0 of generateDateList is today, so the screen starts on today's tickets.
    val selectedDate = remember { mutableStateOf(dates.value[0]) }
    val coupon = remember { mutableStateOf("") }
    // True while a search or cancel request is running. It shows DialogLoader, blocks
    // handleCancelTicket, and is reset to false by handleSearch.
    val onRequest = remember { mutableStateOf(false) }
    val dialogCancelTicket = remember { mutableStateOf(false) }
    val tickets: MutableState<List<TicketList>> = remember { mutableStateOf(emptyList<TicketList>()) }
    // Set by a card's cancel click and read by the dialog text and by handleCancelTicket.
    val selectedTicket = remember { mutableStateOf<TicketList?>(null) }
    val context = LocalContext.current

    // Runs on first composition and again whenever isTokenLoaded changes, searching with the
    // filters current at that moment. Unlike the filter handlers, it neither sets onRequest first
    // nor checks for an empty token.
    LaunchedEffect(isTokenLoaded.value) {
        handleSearch(
            tickets,
            userToken,
            coupon,
            model,
            onRequest,
            selectedModality.value.id,
            selectedStatus.value.id,
            selectedDate.value.id
        )
    }

    if (onRequest.value) {
        DialogLoader()
    }

    // Dismissing the dialog by tapping outside flips the flag, which is true while the dialog is
    // shown, so the dialog closes.
    if(dialogCancelTicket.value){
        AlertDialog(
            onDismissRequest = {
                dialogCancelTicket.value = !dialogCancelTicket.value
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch{
                        // handleCancelTicket closes the dialog only after the server answers, then
                        // reloads the list with the filters selected at that time.
                        handleCancelTicket(
                            onRequest,
                            context,
                            selectedTicket,
                            userToken,
                            model,
                            dialogCancelTicket,
                            selectedModality,
                            selectedStatus,
                            selectedDate,
                            tickets,
                            coupon
                        )
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = Red400)) {
                    Text("Sim")
                }
            },
            dismissButton = {
                Button(onClick = {

                    dialogCancelTicket.value = false

                }) {
                    Text("Não")
                }
            },
            title = {
                Text("Cancelar bilhete")
            },
            text = { Text(text = "Cancelar o bilhete de código: ${selectedTicket.value?.coupon} ?",fontSize = 18.sp) }
        )
    }

    // The list and the filter bar share this Box. The bar is aligned to the bottom and drawn over
    // the scrolling list.
    Box(modifier = Modifier.fillMaxSize()
        .background(Color.White)) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 15.dp)
                .padding(top = 20.dp),
        ) {

            // Composes one card per ticket in server order inside a plain scrolling Column, so
            // every card is built at once.
            for (value in tickets.value) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(BorderStroke(2.dp, SolidColor(Color.LightGray)))
                        .padding(10.dp)
                        .clickable {
                            // Tapping anywhere on the card opens the ticket; the routing by
                            // modality is in handleOpenTicket.
                            handleOpenTicket(controller, model, value)
                        }


                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "CUPOM: ${value.coupon}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)

                        StatusComponent(value.status)
                    }

                    Spacer(modifier = Modifier.size(3.dp))
                    Text(text = "Cliente: ${value.client_name}")

                    Spacer(modifier = Modifier.size(3.dp))
                    Text(text = "Data: ${formatDateTime(value.created_at)}")

                    Spacer(modifier = Modifier.size(3.dp))
                    Text(text = "Valor: ${formatCurrency(value.bet_amount.toDouble())}  Comissão: ${formatCurrency(value.commission.toDouble())}")

                    Spacer(modifier = Modifier.size(3.dp))
                    Text(text = "Prêmio: ${formatCurrency(value.award_amount.toDouble())}")

                    Spacer(modifier = Modifier.size(6.dp))

                    // appSettings.value!! requires the settings to be loaded whenever any ticket
                    // is shown. The cancel click records the ticket before opening the dialog, so
                    // the dialog and handleCancelTicket see it.
                    CancelButton(
                        value.status,
                        appSettings.value!!,
                        value.modality,
                        clickCancel = {
                            selectedTicket.value = value
                            dialogCancelTicket.value = true
                        })

                }

                Spacer(modifier = Modifier.size(20.dp))
            }

            // Extra space at the end so the last card can be scrolled above the filter bar that
            // overlays the list.
            Spacer(modifier = Modifier.size(150.dp))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color.White)
                .padding(top = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Spacer(modifier = Modifier.size(5.dp))
                    // Stores the new modality, then searches only when the token is non-empty.
                    // onRequest is flipped, normally from false to true, so the loader shows until
                    // handleSearch clears it.
                    Select(selectedModality.value.label,modality_options.value,Modifier.weight(1f),
                        onClick = {value ->
                            scope.launch {
                                selectedModality.value = value
                                // With an empty token the selection is still stored but no request
                                // is made; the next search uses it.
                                if(userToken.value != ""){
                                    onRequest.value = !onRequest.value
                                    // The chosen value's id is passed directly, together with the
                                    // other two current filters.
                                    handleSearch(tickets,userToken,coupon,model,onRequest,value.id, selectedStatus.value.id, selectedDate.value.id)
                                }
                            }
                        })
                    Spacer(modifier = Modifier.size(5.dp))
                    Select(selectedStatus.value.label,status_options.value,Modifier.weight(1f),
                        onClick = {value ->
                            scope.launch {
                                selectedStatus.value = value
                                if(userToken.value != ""){
                                    onRequest.value = !onRequest.value
                                    // Same flow as the modality filter, passing the new status id.
                                    handleSearch(tickets,userToken,coupon,model,onRequest, selectedModality.value.id, value.id,selectedDate.value.id)
                                }
                            }
                        })
                    Spacer(modifier = Modifier.size(5.dp))
                    // Shows "Dia" when the selected date's label is null.
                    Select(selectedDate.value.label ?: "Dia",dates.value,Modifier.weight(1f),
                        onClick = {value ->
                            scope.launch {
                                selectedDate.value = value
                                if(userToken.value != ""){
                                    onRequest.value = !onRequest.value
                                    // Same flow, passing the new day's yyyy-MM-dd id.
                                    handleSearch(tickets,userToken,coupon,model,onRequest,selectedModality.value.id, selectedStatus.value.id, value.id)
                                }
                            }
                        })
                    Spacer(modifier = Modifier.size(5.dp))
                }
                Spacer(modifier = Modifier.size(5.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Spacer(modifier = Modifier.size(5.dp))
                    // Typing only stores the coupon. It is sent on the next search, whether from
                    // BUSCAR or any filter change, since each reads coupon.value.
                    OutlinedTextField(
                        value = coupon.value,
                        onValueChange = {
                            coupon.value = it
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(55.dp), // altura desejada
                        label = {
                            Text("Cupom")
                        },
                        singleLine = true,
                    )
                    Spacer(modifier = Modifier.size(5.dp))
                    // Reruns the search with all current filters and the typed coupon; nothing
                    // happens while the token is empty.
                    Button(
                        onClick = {
                            scope.launch {
                                if(userToken.value != ""){
                                    onRequest.value = !onRequest.value
                                    handleSearch(tickets,userToken,coupon,model,onRequest,selectedModality.value.id, selectedStatus.value.id, selectedDate.value.id)
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(55.dp), // altura desejada
                        shape = RoundedCornerShape(3.dp)

                    ) {
                        Text("BUSCAR")
                    }
                    Spacer(modifier = Modifier.size(5.dp))
                }
                Spacer(modifier = Modifier.size(5.dp))

            }
        }
    }
}

/**
 * Runs on the IO dispatcher. It sends a TicketSearchRequest built in modality, status, date,
 * coupon order, with the token and operator passed separately. A failed HTTP status, a null body
 * or any exception all give an empty list. The screen therefore shows the same empty result for
 * "no tickets" and for a failure.
 */
suspend fun searchtickets(token: String,status:String,modality:String,date:String,coupon:String,operator:String): List<TicketList> = withContext(Dispatchers.IO) {
    try {
        val input = TicketSearchRequest(modality,status,date,coupon)

        val response = RetrofitClient.apiService.getTickets(token,operator,input)

        if (response.isSuccessful) {
            response.body() ?: emptyList()
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        // Logs only the exception message, under the tag "ValidateToken".
        Log.d("ValidateToken",e.message.toString())
        emptyList()
    }

}

/**
 * Returns text meant to be shown to the user, never throws. On success it returns the server's
 * message. Any other HTTP status returns the APP409 text, and an exception returns the APP409.1
 * text.
 */
suspend fun cancelTicket(token: String,operator: String,modality:String,reference:Int): String = withContext(Dispatchers.IO) {
    try {
        val input = CancelTicketRequest(modality,reference)

        val response = RetrofitClient.apiService.cancelTicket(token,operator,input)

        if (response.isSuccessful) {
            // If the body or its message is null, !! throws inside the try, so the catch returns
            // the APP409.1 text.
            response.body()?.message!!
        } else {
            "Erro ao cancelar bilhete, erro: APP409"
        }
    } catch (e: Exception) {
        Log.d("ValidateToken",e.message.toString())
        "Erro ao cancelar bilhete, erro: APP409.1"
    }

}
/**
 * Null settings give an empty list. Otherwise it returns one KeyValueItem per available modality,
 * in the same order, pairing its id with its name.
 */
fun generateModalities(appSettings: AppSettings?) : List<KeyValueItem>{
    var modalities = listOf<KeyValueItem>()

    if(appSettings == null){
        return modalities
    }

    for(modality in appSettings.available_modalities){

        // Each + creates a new list with the item appended.
        modalities = modalities + KeyValueItem(modality.id,modality.name)
    }

    return modalities
}

/**
 * Fixed status filter. The ids match the strings tested by StatusComponent and CancelButton, and
 * "all" comes first as the default.
 */
fun generateStatus() : List<KeyValueItem> {
    return listOf(
        KeyValueItem("all","Todos"),
        KeyValueItem("pending","Pendente"),
        KeyValueItem("winner","Ganhou"),
        KeyValueItem("lose","Perdeu"),
        KeyValueItem("refunded","Devolvido"),
        KeyValueItem("canceled","Cancelado"))
}

/**
 * Builds 15 entries, from today back 14 days. Each id is yyyy-MM-dd in the default locale, for the
 * API. Each label is dd/MM/yy plus the pt-BR weekday, with "-feira" removed, so "segunda-feira"
 * becomes "segunda". The first two weekdays are replaced by Hoje and Ontem.
 */
fun generateDateList(): List<KeyValueItem> {

    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val calendar  = Calendar.getInstance()
    var dates = listOf<KeyValueItem>()
    for (i in 0 until 15) {
        // 1. Pega a data original formatada (ex: yyyy-MM-dd)
        val originalDate = format.format(calendar.time)

        // 2. Formata dentro do loop para pegar data no formato padrao brasileiro
        val label = SimpleDateFormat("dd/MM/yy", Locale("pt", "BR")).format(calendar.time)
            .replace(".","")


        // 3. Formata dentro o dia da semana no formato padrao brasileiro
        var dayOfWeek = SimpleDateFormat("EEEE", Locale("pt", "BR")).format(calendar.time)
            .replace(".","")
            .replace("-feira","")
            .trim()

        // The calendar steps back only after all three strings for this index are formatted, so
        // entry i is today minus i days.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        // Only the weekday part is replaced, so entry 0 reads as the date followed by "Hoje".
        if(i == 0){
            dayOfWeek = "Hoje"
        }else if(i == 1){
            dayOfWeek = "Ontem"
        }

        dates = dates + KeyValueItem(originalDate,"$label $dayOfWeek")

    }
    return dates
}

/**
 * A read-only field showing displayLabel, where only the trailing icon opens the menu. Picking an
 * option calls onClick and then closes the menu. The selection is not kept here: the caller must
 * update displayLabel from its own state.
 */
@Composable
fun Select(displayLabel:String,options:List<KeyValueItem>,modifierInput: Modifier,onClick: (KeyValueItem) -> Unit){
    // Each Select instance keeps its own expanded flag.
    val (expanded, setExpanded) = remember { mutableStateOf(false) }
    Box(modifier = modifierInput) {
        OutlinedTextField(
            value = displayLabel,
            onValueChange = {

            },
            modifier = modifierInput,
            readOnly = true,
            trailingIcon = {
                IconButton(onClick = {
                    setExpanded(true)
                }) {
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = "Abrir")
                }
            },
            singleLine = true
        )
        // The menu is dismissable only while expanded, so flipping the flag closes it.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                setExpanded(!expanded)
            }
        ) {
            options.forEach{option ->
                DropdownMenuItem(
                    text = { Text(text = option.label) },
                    onClick = {
                        onClick(option)
                        setExpanded(false)
                    })
            }
        }
    }
}

/**
 * Starts as "Pendente" with ColorPending and is overridden by the matching code. "pending" and any
 * unknown code, including "all", therefore show as Pendente. The codes are distinct, so at most
 * one branch applies.
 */
@Composable
fun StatusComponent(status:String){
    var background = Modifier.background(ColorPending)
    var title = "Pendente"

    if(status == "winner"){
        title = "Ganhou"
        background = Modifier.background(ColorWinner)
    }

    if(status == "refunded"){
        title = "Devolvido"
        background = Modifier.background(ColorRefused)
    }

    if(status == "canceled"){
        title = "Cancelado"
        background = Modifier.background(ColorCanceled)
    }


    if(status == "lose"){
        title = "Perdeu"
        background = Modifier.background(ColorLose)
    }

    // Background comes before padding, so the colour fills the padded area around the text.
    Text(
        title,
        background.padding(horizontal = 15.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Awaits searchtickets, replaces the whole list with the result, then clears onRequest. A null
 * token is sent as an empty string. statusId is passed before modalityId, matching searchtickets'
 * parameter order.
 */
suspend fun handleSearch(
    tickets: MutableState<List<TicketList>>,
    token: State<String?>,
    coupon: MutableState<String>,
    model: AuthViewModel,
    onRequest: MutableState<Boolean>,
    modalityId: String,
    statusId: String,
    dateId: String,
) {
    tickets.value = searchtickets(
        token.value ?: "",
        statusId,
        modalityId,
        dateId,
        coupon.value,
        model.operator.value
    )
    // searchtickets never throws, so the loader is cleared even on failure, which shows as an
    // empty list.
    onRequest.value = false

}

/**
 * A "traditional" ticket stores its id in the model before navigating, because the jb-ticket route
 * takes no id. "2p500" and every other modality open loto-ticket/{id}. A null controller makes
 * every branch a no-op.
 */
private fun handleOpenTicket(controller: NavController?, model: AuthViewModel, value: TicketList) {
    if(value.modality == "2p500"){
        controller?.navigate("loto-ticket/" + value.id)
    } else if(value.modality == "traditional"){
        model.setJbTicketId(value.id)
        controller?.navigate("jb-ticket")
    } else {
        controller?.navigate("loto-ticket/" + value.id)
    }

}

/**
 * Gets the cancel flow's result by guarding, calling the API, closing the dialog, toasting the
 * message and reloading. running is the screen's onRequest state, so a search or cancel already in
 * progress blocks a new cancel and the loader shows during the call.
 */
suspend fun handleCancelTicket(
    running: MutableState<Boolean>,
    context: Context,
    selectedTicket: MutableState<TicketList?>,
    user_token: State<String?>,
    model: AuthViewModel,
    dialogCancelTicket: MutableState<Boolean>,
    selectedModality: MutableState<KeyValueItem>,
    selectedStatus: MutableState<KeyValueItem>,
    selectedDate: MutableState<KeyValueItem>,
    tickets: MutableState<List<TicketList>>,
    coupon: MutableState<String>
) {
    if (running.value) {
        Toast.makeText(context, "Já existe uma operação em andamento", Toast.LENGTH_SHORT).show()
        return
    }

    // With no ticket selected it shows the error toast, makes no request and leaves the dialog
    // open.
    if (selectedTicket.value == null) {
        Toast.makeText(context, "Ocorreu um erro, erro: APP409", Toast.LENGTH_SHORT).show()
        return
    }

    running.value = true

    val result = cancelTicket(
        user_token.value ?: "",
        model.operator.value,
        selectedTicket.value!!.modality,
        selectedTicket.value!!.id
    )

    // Cleared before the reload, so the list refresh below runs without the loader. handleSearch
    // sets it false again when done.
    running.value = false
    dialogCancelTicket.value = false

    // Switching to Main makes sure the toast is shown on the main thread, whichever dispatcher the
    // coroutine resumed on.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
    }

    // Reloads with the filters selected now, so the cancelled ticket shows its new status. It
    // drops out of the list if the status filter excludes it.
    handleSearch(
        tickets,
        user_token,
        coupon,
        model,
        running,
        selectedModality.value.id,
        selectedStatus.value.id,
        selectedDate.value.id
    )
}
