/*
 * Lets the user review the pending loto hunches held in the shared auth view model, give a client
 * name and then either cancel them or send them as one bet. The composable reads hunches and the
 * token from the view model's flows and keeps its dialog flags in remembered state. The FINALIZAR
 * bar opens a confirm dialog whose Sim button calls registerBet. registerBet posts all hunches
 * from an IO coroutine. On success it clears them and opens the ticket screen; on failure it fills
 * the error dialog and hands per-hunch errors back to the view model, which the row highlighting
 * reads.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import bet.fabrica.loto.ui.theme.Red400
import bet.fabrica.loto.ui.theme.Yellow100
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The controller is nullable so the screen can be composed without navigation; every navigate call
 * then becomes a no-op through the safe call.
 */
@Composable
fun Two500PuleScreen(controller: NavController? = null) {
    val context = LocalContext.current
    val authViewModel = LocalAuth.current
    // Works with hunchToRemove: the delete icon stores a row id and opens this dialog, and the
    // dialog's confirm button consumes that id.
    val showAlertRemove = remember { mutableStateOf(false) }
    val handleConfirmBet = remember { mutableStateOf(false) }
    // True while a confirmed bet is on its way to the server, so it is not sent twice.
    val registering = remember { mutableStateOf(false) }
    val showErrorDialog = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val hunchToRemove = remember { mutableStateOf("") }
    val clientName = remember { mutableStateOf<String>("Todos") }
    val puleErrors = authViewModel.lotoPuleErrors.collectAsState()
    val puleHunches = authViewModel.lotoPuleHunches.collectAsState()
    val userToken = authViewModel.user_token.collectAsState()
    val graphicsLayer = rememberGraphicsLayer()

    if (showAlertRemove.value) {
        AlertDialog(
            onDismissRequest = {showAlertRemove.value = !showAlertRemove.value},
            confirmButton= {
                TextButton(
                    onClick = {
                        authViewModel.removeLotoPuleItem(hunchToRemove.value)
                        hunchToRemove.value = ""
                        showAlertRemove.value = !showAlertRemove.value
                    },
                    content = two500PuleRemoveText
                )
            },
            text = two500PuleRemoveQuestion,
        )
    }

    if (handleConfirmBet.value) {
        // onDismissRequest is empty, so a back press or an outside tap leaves this dialog open;
        // only Não or the outcome of registerBet closes it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        registerBet(clientName, puleHunches, userToken, authViewModel, handleConfirmBet, registering, errorMessage, showErrorDialog, controller, context)
                    },
                    enabled = !registering.value,
                ) {
                    Text("Sim")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        handleConfirmBet.value = !handleConfirmBet.value
                    },
                ) {
                    Text("Não")
                }
            },
            title = {
                Text("Deseja confirmar a aposta?", fontSize = 18.sp)
            }
        )
    }

    // Shows whatever registerBet put in errorMessage; like the confirm dialog, it closes only
    // through its button.
    if (showErrorDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        showErrorDialog.value = !showErrorDialog.value
                    },
                ) {
                    Text("OK")
                }
            },
            title = {
                Text("Atenção")
            },
            text = {
                Text(errorMessage.value)
            }
        )
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Yellow100)) {
        // Scrolls independently of the bottom bar, which is drawn over it inside the same Box.
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 25.dp, vertical = 15.dp).padding(top = 20.dp).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Valor da aposta", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // Sums every hunch's bet_amount, so amounts of 2.0 and 5.5 display as the
                // formatCurrency form of 7.5; an empty list shows 0.0 formatted.
                Text("R$ ${formatCurrency(totalBetAmount(puleHunches))}", color = Green500, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.size(15.dp))

            TextField(
                value = clientName.value,
                onValueChange = {
                    clientName.value = it
                },
                label = {
                    Text("Nome do Cliente:")
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Spacer(Modifier.size(15.dp))
            if (puleHunches.value.isEmpty()) {
                Text("Nenhum palpite", fontSize = 18.sp)
            }
            for ((index, ph) in puleHunches.value.withIndex()) {
                // The divider goes between rows only, never above the first one.
                if (index != 0) HorizontalDivider(thickness = 1.dp, color = Color.DarkGray)
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.run {
                        // Rows whose id the view model reports as having an error get a
                        // translucent red background; all other rows keep the plain modifier
                        // returned on the next line.
                        if (authViewModel.hasPuleError(ph.id)) return@run this.alpha(0.85f).background(Red400)
                            this
                    },
                ) {
                    Column(
                        modifier =  Modifier
                            .weight(1f)
                            .padding(start = 5.dp, top = 8.dp, end=0.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The index is zero-based, so it is shifted to number the hunches from 1.
                        Text("Palpite ${index + 1}")
                        Spacer(Modifier.size(4.dp))
                        // Selections are joined with dashes, so a list of 12, 34 and 56 shows as
                        // 12-34-56.
                        Text(ph.selections.joinToString(separator = "-"))
                        Spacer(Modifier.size(4.dp))
                        Text("Aposta: ${formatCurrency(ph.bet_amount)}")
                        Spacer(Modifier.size(4.dp))
                        Text("Extração: ${ph.contest_date}")
                    }

                    IconButton(
                        onClick = {
                            hunchToRemove.value = ph.id
                            showAlertRemove.value = true
                        },
                        modifier= Modifier
                            .width(20.dp)
                            .padding(end=5.dp)
                    ) {
                        Icon(Icons.Default.Delete, contentDescription = "Remover palpite")
                    }
                }
            }
            // Leaves room so the last rows can scroll clear of the 60 dp bar that overlays the
            // bottom of the screen.
            Spacer(Modifier.size(120.dp))
        }

        // Two rows weighted 1f each split the bar into equal halves.
        Row(modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(
                horizontalArrangement =  Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .background(
                        Color.Red
                    )
                    .height(60.dp).weight(1f).clickable {
                        // Every pending hunch is dropped before leaving, so nothing carries over
                        // to home.
                        authViewModel.dropHunches()
                        Toast.makeText(context, "Aposta cancelada", Toast.LENGTH_SHORT).show()
                        controller?.navigate("home")
                    }) {
                Text("CANCELAR", color = Color.White, fontSize = 18.sp)
            }

            Row(
                horizontalArrangement =  Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .background(
                        Green500
                    )
                    .height(60.dp).weight(1f).clickable {
                        // An empty list never reaches the confirm dialog, so registerBet is only
                        // called when there is at least one hunch.
                        if(puleHunches.value.isEmpty()) {
                            Toast.makeText(context, "Quantidade mínima de palpite é 01", Toast.LENGTH_SHORT).show()

                        } else handleConfirmBet.value = true
                    }) {
                Text("FINALIZAR", color = Color.White, fontSize = 18.sp)
            }
        }
    }
}

/**
 * Adds up bet_amount over the current hunch list and returns 0.0 when the list is empty.
 */
private fun totalBetAmount(puleHunches: State<List<LotoPuleHunch>>): Double {
    var total = 0.0
    for(i in puleHunches.value) total += i.bet_amount
    return total
}

/**
 * Sends the whole pending list as one bet and reports the result only by writing to the passed
 * states, calling the view model and navigating.
 */
private fun registerBet(
    clientName: MutableState<String>,
    puleHunches: State<List<LotoPuleHunch>>,
    userToken: State<String>,
    authViewModel: AuthViewModel,
    handleConfirmBet: MutableState<Boolean>,
    registering: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showErrorDialog: MutableState<Boolean>,
    controller: NavController?,
    context: Context
) {
    // Captures the client name and hunches as they are at click time; later edits are not part of
    // this request.
    val request = LotoBetRequest(
        client_name = clientName.value,
        bets = puleHunches.value
    )
    // Set before the coroutine starts, so the Sim button is disabled right away, before any
    // network work begins.
    registering.value = true
    // Network work runs on the IO dispatcher; the navigation and Toast calls are switched to Main.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // The token and the operator value are read when the request is made, not when the
            // screen was composed.
            val response = RetrofitClient.apiService.lotoRegisterBet(userToken.value, authViewModel.operator.value, request)
//            DEU ERRO
            if (!response.isSuccessful) {
                val errorBody = response.errorBody()?.string()

                // The confirm dialog closes on every failed response, so only the error dialog
                // remains.
                handleConfirmBet.value = false

                if (errorBody != null) {
                    // Gson maps the error JSON onto RegisterLotoBetError; a body that is not valid
                    // JSON throws here and ends in the catch block's Toast instead.
                    val errorResponse = Gson().fromJson(errorBody, RegisterLotoBetError::class.java) // errorResponse tem a estrutura da sua resposta de erro
                    // Both branches show the same message; the only difference is that per-hunch
                    // errors are handed to the view model, which hasPuleError reads for the red
                    // row highlighting.
                    if (!errorResponse.has_pule_error) {
                        errorMessage.value = errorResponse.error ?: "Erro desconhecido"
                        showErrorDialog.value = true
                    } else {
                        errorMessage.value = errorResponse.error ?: "Erro desconhecido"
                        showErrorDialog.value = true
                        if (errorResponse.pule_errors != null) {
                            authViewModel.setLotoPuleErrors(errorResponse.pule_errors)
                        }
                    }
                }

                // Returning here skips dropHunches, so the list stays in place for the user to
                // correct and send again.
                return@launch
            }
            handleConfirmBet.value = false
            // With a successful response but no body, the dialog is already closed and the hunches
            // are kept, and nothing navigates.
            if (response.body() ==  null) return@launch
            // Hunches are cleared only after a successful response that has a body, just before
            // the app moves to the ticket.
            authViewModel.dropHunches()
            withContext(Dispatchers.Main) {
                // The ticket id becomes part of the route, so a ticket_id of 42 navigates to
                // loto-ticket/42.
                controller?.navigate("loto-ticket/"+response.body()!!.ticket_id)
            }
        } catch (e: Exception) {
            // Catches request failures and parse failures alike; the pending hunches are left as
            // they were.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Ocorreu um erro ao registrar aposta", Toast.LENGTH_LONG).show()
            }
            Log.e("API_EXCEPTION", "ERROR INESPERADO ${e.message}")
        } finally {
            // Runs on every path, including the early returns, so the Sim button is enabled again
            // after each attempt.
            registering.value = false
        }
    }
}
