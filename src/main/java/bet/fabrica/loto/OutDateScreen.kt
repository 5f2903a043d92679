/*
 * Draws a white full-screen notice, centered both ways, with a title, the installed version from
 * getAppVersion, the version the settings announce, and a request to update. It has no button or
 * link leading anywhere else.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/**
 * Opened by homeScreenNavigation when the installed version differs from the server's
 * app_version; home is taken off the back stack, so the menu can't be reached from here.
 */
@Composable
fun OutDateScreen(controller: NavController? = null) {
    val context = LocalContext.current
    val auth = LocalAuth.current
    // Collected as state, so the available version is redrawn once the settings arrive.
    val appSettings by auth.appSettings.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 25.dp, vertical = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                "Versão desatualizada",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The 25.dp spacers set the version lines apart from the title and from the closing
            // request.
            Spacer(Modifier.size(25.dp))
            Text("Versão instalada: " + getAppVersion(context))
            // Empty while appSettings is null or has no app_version, so only the label shows.
            Text("Versão disponível: " + (appSettings?.app_version ?: ""))
            Spacer(Modifier.size(25.dp))
            Text("Atualize o aplicativo para continuar.")
        }
    }
}
