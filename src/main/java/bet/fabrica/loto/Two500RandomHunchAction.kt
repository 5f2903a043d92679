/*
 * Groups the state holders, token, view model and context that handleGetRandom needs, so a caller
 * can start it with a single perform call.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class Two500RandomHunchAction(
    val randomLoading: MutableState<Boolean>,
    val extraction: State<Two500Extraction>,
    val userToken: State<String>,
    val authViewModel: AuthViewModel,
    val context: Context,
    val hunches: MutableState<List<String>>,
) {
    /**
     * This must be called from a coroutine; it hands every field, in this order, to
     * handleGetRandom.
     */
    suspend fun perform() {
        handleGetRandom(
            randomLoading,
            extraction,
            userToken,
            authViewModel,
            context,
            hunches,
        )
    }
}
