/*
 * Mirrors the PIX register wrapper field for field but sends false as handleRegister's final flag.
 * Callers pick between the two classes to choose which flag value is sent.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope

/**
 * Stores references to the caller's state holders rather than copies. Any writes made through them
 * therefore reach the same MutableState objects the caller passed in.
 */
class FbPuleRegisterWithoutPix(
    private val onRequest: MutableState<Boolean>,
    private val dialogRegisterBet: MutableState<Boolean>,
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
    /** Registra a PULE chamando handleRegister com o último argumento igual a false. */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Positional call: swapping any two of clientName, giftNumber, document and
        // dialogErrorMessage would still compile, since each is a MutableState<String>.
        handleRegister( onRequest, dialogRegisterBet, items, context, puleErrors, userToken, authViewModel, clientName, giftNumber, document, dialogErrorMessage, dialogHasError, pixPayment, navController, false )
    }
}
