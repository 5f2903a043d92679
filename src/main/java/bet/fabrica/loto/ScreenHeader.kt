/*
 * Draws a one-line top bar with a back button, a bold truncated title, caller-supplied action
 * icons and a home button, and provides the home navigation that button uses. Back runs the
 * caller's onBack when one is given, otherwise it pops the controller's stack. Home first tries to
 * return to a "home" entry already on the stack and only navigates to a fresh one when none is
 * there.
 */
package bet.fabrica.loto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.navigation.NavController

fun navigateHome(navController: NavController?) {
    // A null controller makes this a no-op.
    navController ?: return
    // popBackStack returns false when no "home" entry is on the back stack; with inclusive = false
    // the existing home entry itself is kept.
    if (navController.popBackStack("home", inclusive = false)) {
        return
    }
    navController.navigate("home") {
        // popUpTo(0) is used to clear the existing back stack before the new home is placed.
        popUpTo(0)
    }
}

@Composable
fun ScreenHeader(
    controller: NavController?,
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The left group takes the remaining width, so a long title ellipsizes instead of pushing
        // the action icons off screen.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = {
                if (onBack != null) {
                    onBack()
                } else {
                    controller?.popBackStack()
                }
            }) {
                Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
            }
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            actions()
            IconButton(onClick = { navigateHome(controller) }) {
                Icon(imageVector = Icons.Default.Home, contentDescription = null)
            }
        }
    }
}
