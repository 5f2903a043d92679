package bet.fabrica.loto

import androidx.navigation.NavController

/**
 * Sends an app whose version differs from the server's to the outdated-version screen.
 */
fun homeScreenNavigation(controller: NavController?) {
    controller?.navigate("outdate") {
        popUpTo("home") { inclusive = true }
    }
}
