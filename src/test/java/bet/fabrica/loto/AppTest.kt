package bet.fabrica.loto

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import bet.fabrica.loto.host.Printers
import bet.fabrica.loto.stubapi.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * Runs MainActivity against the stub server, reset to its data file. With signedIn, the app
 * starts with the saved session of an activated terminal, as after login and activation, and
 * with printerChosen also with the host's Bluetooth printer chosen (the printer of "esc/pos"
 * mode; @Config(application = SunmiHost::class) or PositivoHost gives the device that printer).
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest(private val signedIn: Boolean = true, private val printerChosen: Boolean = true) {
    val server: StubServer = StubServer.shared()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    private val session = object : ExternalResource() {
        override fun before() = runBlocking {
            context.dataStore.edit { it.clear() }
            if (signedIn) {
                val prefs = PrinterPreferences(context)
                prefs.saveUSerToken(server.newToken(server.list("users")[0].asJsonObject))
                prefs.saveOperator("100")
                prefs.saveFbAppId("fbapp-778899")
                if (printerChosen) prefs.savePrinterConnection(Printers.BLUETOOTH_NAME, Printers.BLUETOOTH_ADDRESS)
            }
        }
    }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(session).around(compose)

    fun waitFor(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        waitFor(text)
        // a menu tile below the fold is scrolled into view first; text outside a scroll has none
        runCatching { compose.onNodeWithText(text).performScrollTo() }
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    fun waitForToast(text: String) = compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    fun type(label: String, value: String) {
        waitFor(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    /** What the host's printer printed since the app started, as text. */
    fun printed(): String = Printers.printed()
}
