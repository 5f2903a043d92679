/*
 * Builds an AuthViewModel with the given PrinterPreferences whatever class is requested, because
 * modelClass is ignored.
 */
package bet.fabrica.loto

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AuthViewModelFactory(private val prefs: PrinterPreferences) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(prefs) as T
}
