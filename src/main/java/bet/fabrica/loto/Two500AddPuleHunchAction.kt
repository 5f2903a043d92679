/*
 * Bundles the state holders, context, view model and token that addPuleHunch needs, so a caller
 * can trigger it with one call to perform instead of passing seven arguments.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class Two500AddPuleHunchAction(
    val extraction: State<Two500Extraction>,
    val hunches: MutableState<List<String>>,
    val context: Context,
    val addHunchLoading: MutableState<Boolean>,
    val authViewModel: AuthViewModel,
    val randomLoading: MutableState<Boolean>,
    val userToken: State<String>,
) {
    /**
     * Being a suspend function, this must be called from a coroutine; it forwards every field, in
     * this exact order, to addPuleHunch.
     */
    suspend fun perform() {
        addPuleHunch(
            extraction,
            hunches,
            context,
            addHunchLoading,
            authViewModel,
            randomLoading,
            userToken,
        )
    }
}
