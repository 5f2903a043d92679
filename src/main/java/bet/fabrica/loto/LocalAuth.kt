package bet.fabrica.loto

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The AuthViewModel that MainActivity's AuthView provides to every screen.
 */
val LocalAuth = staticCompositionLocalOf<AuthViewModel> { error("AuthViewModel not provided") }
