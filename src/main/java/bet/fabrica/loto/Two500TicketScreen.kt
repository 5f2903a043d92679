/*
 * Loads a loto ticket from the API by id and shows it on a screen, with buttons to go home, share
 * the ticket link or print it. Two500TicketScreen reads the id, token, operator and printer
 * settings from the AuthViewModel in LocalAuth, then a LaunchedEffect calls getLotoTicket off the
 * main thread and stores the result. The layout is shown only once that result is stored and app
 * settings are present; until then a loader is drawn. Printing goes through handlePrintTicket,
 * which picks a printer by the stored mode string. Two500ShareContent draws the same ticket fields
 * as a standalone block.
 */
package bet.fabrica.loto

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import bet.fabrica.loto.ui.theme.Yellow100
import dev.shreyaspatil.capturable.capturable
import dev.shreyaspatil.capturable.controller.rememberCaptureController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the request on Dispatchers.IO so the caller's thread is not blocked, and returns the parsed
 * body only for a successful HTTP status. It returns null both for an error status, after printing
 * the error body, and for any thrown exception, so callers cannot tell those cases apart. The id
 * is wrapped in LotoShowTicket, and token and operator are passed through unchanged, even when
 * null.
 */
suspend fun getLotoTicket(token: String?, id: Int, operator: String?): LotoTicket? {
    return withContext(Dispatchers.IO) {
        try {
            val response =
                RetrofitClient.apiService.getLotoTicket(token, operator, LotoShowTicket(id))
            // isSuccessful covers 2xx statuses. A successful response can still yield a null body,
            // which is returned as is.
            if (response.isSuccessful) {
                return@withContext response.body()
            } else {
                println("Erro na resposta: ${response.errorBody()?.string()}")
                return@withContext null
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("ModalityPage-GetMod", e.message.toString())
            return@withContext null
        }
    }
}

/**
 * Draws one ticket as a yellow card: coupon, issue time, seller, client and status, then the
 * lottery name, one section per hunch, and the total. It keeps no state, so the caller decides
 * where the card is placed through modifier.
 */
@Composable
fun Two500ShareContent(
    ticket: LotoTicket,
    modifier: Modifier = Modifier,

) {

    Column(
        modifier = modifier
            .background(Yellow100)
            .padding(16.dp)
            .fillMaxWidth()
    ) {

        // NUMERO DO COUPOM
        Text(
            text = "Bilhete: ${ticket.coupon}",
            fontSize = 18.sp, fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.size(3.dp))

        // DATA E HORA
        Text(
            text = "Emitido: ${
                formatDateTime(ticket.created_at)
            }"
        )

        Spacer(modifier = Modifier.size(3.dp))
        // NOME DO VENDEDOR
        Text(text = "Ponto: ${ticket.seller_name}")

        Spacer(modifier = Modifier.size(3.dp))
        // NOME DO CLIENTE
        Text(text = "Cliente: ${ticket.client_name}")

        Spacer(modifier = Modifier.size(10.dp))
        // STATUS DA APOSTA
        Text(text = "Situação: ${ticket.status_label}")


        Spacer(modifier = Modifier.size(10.dp))
        HorizontalDivider(
            thickness = 1.dp,
            color = Color.DarkGray
        )

        Spacer(modifier = Modifier.size(10.dp))

        // NOME DA MODALIDADE
        Text(
            text = ticket.lottery,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.size(10.dp))

        for (hunch in ticket.hunches) {

            Column(
                modifier = Modifier
                    .fillMaxWidth(),
            ) {

                HorizontalDivider(
                    thickness = 1.dp,
                    color = Color.DarkGray
                )

                Spacer(modifier = Modifier.size(8.dp))

                // HORARIO DA EXTRAÇÂO
                Text(text = "Extração: ${hunch.contest}")

                Spacer(modifier = Modifier.size(3.dp))


                // A null flag is treated like false, so a hunch without the flag shows its
                // selections joined by two spaces. For example, selections 12, 34 and 56 are shown
                // as "12  34  56".
                if (hunch.use_black_red == null || hunch.use_black_red == false) {

                    Text(
                        text = hunch.selections.joinToString(separator = "  "),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                } else {

                    // The black/red layout reads indexes 0 and 1 without checking, so a flagged
                    // hunch must carry two selections.
                    Text(
                        "Preta: ${hunch.selections[0]}",
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )

                    Text(
                        "vermelha: ${hunch.selections[1]}",
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.size(8.dp))

            }

        }

        HorizontalDivider(
            thickness = 1.dp,
            color = Color.DarkGray
        )

        Spacer(modifier = Modifier.size(8.dp))
        // TOTAL
        Text(
            "TOTAL: R$ ${formatCurrency(ticket.bet_amount.toFloat())}",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.size(6.dp))

    }
}

/**
 * Shows the ticket whose id comes from the route argument or from the model. ticket, loadData,
 * isShareLinkMenuOpen and ticketBitmap are remembered state owned by this composable. The loader
 * stays up until the effect has stored a ticket and set loadData.
 */
@Composable
fun Two500TicketScreen(controller: NavController? = null, ticketId: String? = null) {

    // AuthViewModel para acesso a funções e valores globais
    val model = LocalAuth.current
    val context = LocalContext.current
    val activity = LocalView.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current


    val controllerImageCapture = rememberCaptureController()

    // Unlike printer and pos, this object is not wrapped in remember, so a new one is created on
    // each recomposition.
    val printJava = PrinterJava()

    // remember keeps one SunmiPrinter and one PositivoPrinterHelper across recompositions, each
    // built from the current context.
    val printer = remember { SunmiPrinter(context) }

    val pos = remember { PositivoPrinterHelper(context) }

    // buscar as configurações do aplicativo
    val appSettings by model.appSettings.collectAsState()
    // busca qual o ID do ticket para ser carregado: o da rota, senão o guardado no modelo
    val storedTicketId by model.lotoTicketId.collectAsState()
    // A route value of "42" gives 42. A non-numeric value such as "abc", or a missing argument,
    // parses to null and falls back to the stored id, which may itself be null.
    val lotoTicketId = ticketId?.toIntOrNull() ?: storedTicketId
    // Token de autenticação
    val token by model.user_token.collectAsState()
    // verificação se o token de autenticação foi carregado
    val isTokenLoaded by model.isTokenLoaded.collectAsState()
    // These printer values are collected as state so that a later tap on print reads the current
    // mode, connection flag and address.
    val printerHasConn by model.hasPrinterAddress.collectAsState()
    val printerModeType by model.printerMode.collectAsState()
    val printerAddress by model.printerAddress.collectAsState()

    // TICKET
    val ticket = remember { mutableStateOf<LotoTicket?>(null) }
    // Verificação se todos os valores foram carregados
    val loadData = remember { mutableStateOf(false) }

    // controla a abertura do menu de compartilhamento
    val isShareLinkMenuOpen = remember { mutableStateOf(false) }



    val ticketBitmap = remember {
        mutableStateOf<ImageBitmap?>(null)
    }

    val graphicsLayer = rememberGraphicsLayer()

    // Keyed on isTokenLoaded, so the effect runs on first composition and runs again each time
    // that flag changes. A later run fetches the ticket again with whatever token is current at
    // that moment.
    LaunchedEffect(isTokenLoaded) {


        // lotoTicketId is read once per run. Without an id there is nothing to load, so the user
        // is sent home.
        if (lotoTicketId == null) {
            controller?.navigate("home")
            return@LaunchedEffect
        }


        // The operator is read once from model.operator at call time, not collected as state.
        val ticketRes = getLotoTicket(token, lotoTicketId, model.operator.value)

        if (ticketRes == null) {
            // Both a failed fetch and an empty body lead back to home. The navigation runs on the
            // main dispatcher.
            withContext(Dispatchers.Main) { controller?.navigate("home") }
            return@LaunchedEffect
        }

        // The ticket is stored before loadData is set, so the layout that loadData unlocks always
        // finds a ticket in place.
        ticket.value = ticketRes

        loadData.value = true

    }

    // Both conditions must hold. A loaded ticket with null appSettings still shows AppLoader.
    if (loadData.value && appSettings != null) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Yellow100)
        ) {

            // The preview dialog appears whenever ticketBitmap holds an image. Its dismiss
            // callback does nothing, so tapping outside does not close it.
            if (ticketBitmap.value != null) {
                Dialog(onDismissRequest = { }) {

                    Column(
                        modifier = Modifier
                            .background(Color.LightGray)
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        Text("Preview of Ticket image 👇")
                        Spacer(modifier = Modifier.size(16.dp))
                        Image(
                            bitmap = ticketBitmap.value!!,
                            contentDescription = "Preview of ticket"
                        )
                        Spacer(modifier = Modifier.size(4.dp))
                        // Clearing the bitmap is the only way shown here to close the preview,
                        // because the dialog is drawn only while the bitmap is non-null.
                        Button(onClick = {
                            ticketBitmap.value = null
                        }) {
                            Text("Fechar")
                        }
                    }

                }
            }
            // capturable ties this scrolling column to controllerImageCapture, so the column's
            // content is what that controller captures.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 25.dp, vertical = 15.dp)
                    .padding(top = 20.dp)
                    .verticalScroll(rememberScrollState())
                    .capturable(controllerImageCapture)

            ) {
                // The null check keeps the !! reads below from throwing. If there is no ticket,
                // only the bottom spacer is drawn.
                if (ticket.value != null) {

                    // NUMERO DO COUPOM
                    Text(
                        text = "Bilhete: ${ticket.value!!.coupon}",
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold
                    )

                    Spacer(modifier = Modifier.size(3.dp))

                    // DATA E HORA
                    Text(text = "Emitido: ${formatDateTime(ticket.value!!.created_at)}")

                    Spacer(modifier = Modifier.size(3.dp))
                    // NOME DO VENDEDOR
                    Text(text = "Ponto: ${ticket.value!!.seller_name}")

                    Spacer(modifier = Modifier.size(3.dp))
                    // NOME DO CLIENTE
                    Text(text = "Cliente: ${ticket.value!!.client_name}")

                    Spacer(modifier = Modifier.size(10.dp))
                    HorizontalDivider(
                        thickness = 1.dp,
                        color = Color.DarkGray
                    )

                    Spacer(modifier = Modifier.size(10.dp))

                    // NOME DA MODALIDADE
                    Text(
                        text = ticket.value!!.lottery,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    Spacer(modifier = Modifier.size(10.dp))

                    for (hunch in ticket.value!!.hunches) {

                        Column(
                            modifier = Modifier
                                .fillMaxWidth(),
                        ) {

                            HorizontalDivider(
                                thickness = 1.dp,
                                color = Color.DarkGray
                            )

                            Spacer(modifier = Modifier.size(8.dp))

                            // HORARIO DA EXTRAÇÂO
                            Text(text = "Extração: ${hunch.contest}")

                            Spacer(modifier = Modifier.size(3.dp))

                            // Same branch as the shared layout: a false flag selects the joined
                            // list, and true selects the black/red labels.
                            if (!hunch.use_black_red) {

                                Text(
                                    text = hunch.selections.joinToString(separator = "  "),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold
                                )

                            } else {

                                Text(
                                    "Preta: ${hunch.selections[0]}",
                                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                                )

                                Text(
                                    "vermelha: ${hunch.selections[1]}",
                                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                                )
                            }

                            Spacer(modifier = Modifier.size(8.dp))

                        }

                    }

                    HorizontalDivider(
                        thickness = 1.dp,
                        color = Color.DarkGray
                    )

                    Spacer(modifier = Modifier.size(8.dp))
                    // TOTAL
                    Text(
                        "TOTAL: R$ ${formatCurrency(totalBet(ticket))}",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    Spacer(modifier = Modifier.size(6.dp))
                }
                // This gap lets the last ticket lines scroll clear of the 60dp button row, which
                // is drawn over the column at the bottom of the Box.
                Spacer(modifier = Modifier.size(120.dp))

            }

            // Three buttons of equal weight share the full width. The Box overlay keeps them fixed
            // while the ticket column scrolls underneath.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // BOTAO VOLTAR AO INICIO
                Row(
                    modifier = Modifier
                        .background(Green500)
                        .height(60.dp)
                        .weight(1f)
                        .clickable {
                            // With no NavController, as in the default argument, tapping INICIO
                            // does nothing.
                            if (controller != null) {
                                controller.navigate("home")
                            }

                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        "INICIO", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold
                    )
                }


                // BOTAO DE ENVIAR POR MENSAGEM
                Row(
                    modifier = Modifier
                        .background(Color.Blue)
                        .height(60.dp)
                        .weight(1f)
                        .clickable {
                            isShareLinkMenuOpen.value = true
                        }, verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        "ENVIAR",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // The menu is anchored inside the ENVIAR row. Dismissing flips the flag, and
                    // since the menu is only shown while the flag is true, the flip closes it.
                    DropdownMenu(
                        expanded = isShareLinkMenuOpen.value,
                        onDismissRequest = { isShareLinkMenuOpen.value = !isShareLinkMenuOpen.value }) {
                        // Choosing the item starts the share chooser but does not reset
                        // isShareLinkMenuOpen, so the menu state is left as it is.
                        DropdownMenuItem(
                            text = { Text("Compartilhar link") },
                            onClick = { shareTicketLink(context, ticket) }
                        )
                    }

                }
                // BOTAO DE IMPRIMIR
                Row(
                    modifier = Modifier
                        .background(Green500)
                        .height(60.dp)
                        .weight(1f)
                        .clickable {
                            // Printing is skipped until a ticket is loaded. The collected printer
                            // values are passed at the moment of the tap.
                            if (ticket.value != null) {

                                handlePrintTicket(
                                    printerModeType,
                                    printerHasConn,
                                    appSettings,
                                    printJava,
                                    printerAddress,
                                    context,
                                    model,
                                    printer,
                                    pos,
                                    ticket.value!!
                                )
                            }
                        }, verticalAlignment = Alignment.CenterVertically,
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

    } else {
        AppLoader()
    }
}

/**
 * Adds up bet_amount over every hunch and returns 0.0 when there is no ticket. For example,
 * hunches of 2.0 and 3.5 give 5.5, and an empty hunch list gives 0.0.
 */
private fun totalBet(ticket: MutableState<LotoTicket?>): Double {
    var bet = 0.0;
    if (ticket.value == null) return bet;
    if (ticket.value!!.hunches == null) return bet;

    for (hunch in ticket.value!!.hunches) {
        bet += hunch.bet_amount.toDouble()
    }

    return bet
}

/**
 * Builds a plain-text ACTION_SEND intent carrying the ticket URL and opens it through a chooser
 * titled "Compartilhar via". If the ticket state is null, the extra is put as null. The activity
 * is started from the given context.
 */
fun shareTicketLink(context: Context, ticket: MutableState<LotoTicket?>) {
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, ticket.value?.ticket_url)
        type = "text/plain"
    }

    val shareIntent = Intent.createChooser(sendIntent, "Compartilhar via")
    context.startActivity(shareIntent)
}

/**
 * Chooses the printer path from the mode string: "esc/pos", "sunmi" or "positivo". Any other
 * value, including null, does nothing. In every path, a null appSettings skips the print without a
 * message.
 */
private fun handlePrintTicket(
    printerModeType: String?,
    printerHasConn: Boolean?,
    appSettings: AppSettings?,
    printJava: PrinterJava,
    printerAddress: String?,
    context: Context,
    model: AuthViewModel,
    printer: SunmiPrinter,
    pos: PositivoPrinterHelper,
    ticket: LotoTicket,
) {
    // The ESC/POS path needs printerHasConn to be exactly true. A false or null value shows the
    // "printer not selected" toast instead. The stored address is passed to PrinterJava.
    if (printerModeType == "esc/pos") {
        if (printerHasConn == true) {
            if (appSettings != null) {
                printJava.printLotoTicket(printerAddress, ticket, appSettings)
            }
        } else {
            Toast.makeText(context, "IMPRESSORA NÃO SELECIONADA", Toast.LENGTH_LONG).show()
        }
    } else if (printerModeType == "sunmi") {

        // The model's printerOnWork flag is shared with the Positivo branch. While it reads true,
        // a new request is refused with a toast.
        if (model.printerOnWork.value) {
            Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
        } else {
            // The flag is set before the print call and cleared right after that call returns. So
            // it reads true only while printLotoTicket is running on this thread.
            model.setPrinterWork(true)
            if (appSettings != null) {
                printer.printLotoTicket(ticket, appSettings)
            }
            model.setPrinterWork(false)
        }
    } else if (printerModeType == "positivo") {
        if (model.printerOnWork.value) {
            Toast.makeText(context, "IMPRESSÃO EM ANDAMENTO, AGUARDE", Toast.LENGTH_SHORT).show()
        } else {
            // Same guard as the Sunmi branch, using the same shared flag, so a Positivo request is
            // also refused while any guarded print holds it.
            model.setPrinterWork(true)
            if (appSettings != null) {
                pos.printLotoTicket(ticket, appSettings)

            }
            model.setPrinterWork(false)
        }
    }
}
