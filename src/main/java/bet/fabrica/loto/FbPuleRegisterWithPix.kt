/*
 * Wraps a single handleRegister call as a suspend callable object. It holds the same form, dialog
 * and result state as the non-PIX variant and differs from it only in the final flag.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope

/**
 * Registra a PULE chamando handleRegister com o último argumento igual a true.
 */
class FbPuleRegisterWithPix(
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
    /**
     * As a suspend operator, an instance is called like a function, for example register(scope),
     * from within a coroutine. It returns only after handleRegister returns.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Argument order must match handleRegister's parameters exactly. Values are passed by
        // position, and clientName, giftNumber, document and dialogErrorMessage share the type
        // MutableState<String>, so the compiler cannot catch them being swapped.
        handleRegister(onRequest, dialogRegisterBet, items, context, puleErrors, userToken, authViewModel, clientName, giftNumber, document, dialogErrorMessage, dialogHasError, pixPayment, navController, true)
    }
}
