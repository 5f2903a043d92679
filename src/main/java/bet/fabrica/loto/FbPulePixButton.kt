/*
 * Shows a PIX button only when the current setting reports pay_pix as true. A tap forwards every
 * constructor field unchanged to startPixRegister, so the class adds nothing beyond that
 * visibility check.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope

/**
 * The field list mirrors startPixRegister's parameters. Adding or reordering a parameter there
 * needs the same change here and in the onClick call.
 */
class FbPulePixButton(
    private val jbSetting: State<JbSetting?>,
    private val dialogRegisterBet: MutableState<Boolean>,
    private val dialogDocument: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val onRequest: MutableState<Boolean>,
    private val items: List<JbPuleItem>,
    private val context: Context,
    private val puleErrors: MutableState<List<LotoPuleErrorItem>>,
    private val userToken: State<String>,
    private val authViewModel: AuthViewModel,
    private val clientName: MutableState<String>,
    private val giftNumber: MutableState<String>,
    private val document: MutableState<String>,
    private val dialogErrorMessage: MutableState<String>,
    private val dialogHasError: MutableState<Boolean>,
    private val pixPayment: MutableState<JbBetResponse>,
    private val navController: NavController
) {
    @Composable
    fun Content() {
        // A null setting counts as not ready: the safe call yields null, null == true is false,
        // and the button stays hidden.
        val pixReady = jbSetting.value?.pay_pix == true
        // jbSetting.value is read during composition, so the button appears or disappears when
        // that state changes.
        if (pixReady) {
            OutlinedButton(
                onClick = {
                    startPixRegister(dialogRegisterBet, jbSetting, dialogDocument, coroutineScope, onRequest, items, context, puleErrors, userToken, authViewModel, clientName, giftNumber, document, dialogErrorMessage, dialogHasError, pixPayment, navController)
                },
                content = { Text("PIX") }
            )
        }
    }
}
