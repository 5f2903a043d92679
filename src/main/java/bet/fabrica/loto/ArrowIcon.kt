package bet.fabrica.loto

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The back arrow of a screen's header, as ScreenHeader shows it.
 */
@Composable
fun arrowIcon() {
    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Voltar")
}
