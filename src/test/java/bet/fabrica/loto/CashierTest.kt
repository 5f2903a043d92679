/*
 * Drives the cashier and sales-report screens end to end against the stub server, seeding bets
 * straight into its data before opening the screens. The bet helper appends to the server's bets
 * array, so tests first replace that array to control which bets count. pickDate sets report dates
 * through the Robolectric shadow of the date picker dialog. Checks read on-screen text, the
 * started share intent, the cached image and the printer's text output.
 */
package bet.fabrica.loto

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CashierTest : AppTest() {
    /**
     * Adds one bet to the stub's bets array, creating the array if it is absent, and returns the
     * bet. The id and coupon come from the array size before the add, so on an empty array the
     * first bet is 900 with coupon C900 and the next is 901. Operator 100 matches the operator the
     * signed-in session saves.
     */
    private fun bet(modality: String, status: String, amount: String, commission: String, award: String, createdAt: String, hunches: String = "[]") =
        JsonObject().apply {
            val bets = server.data.getAsJsonArray("bets") ?: JsonArray().also { server.data.add("bets", it) }
            addProperty("id", bets.size() + 900)
            addProperty("coupon", "C${bets.size() + 900}")
            addProperty("modality", modality)
            addProperty("status", status)
            addProperty("operator", "100")
            addProperty("user_id", 1)
            addProperty("client_name", "Cliente")
            addProperty("created_at", createdAt)
            addProperty("bet_amount", amount)
            addProperty("commission", commission)
            addProperty("award_amount", award)
            add("hunches", JsonParser.parseString(hunches))
            bets.add(this)
        }

    /**
     * Opens the field-th date control by its Extrair description and confirms the dialog on the UI
     * thread. The month is zero-based as in DatePickerDialog, so 0 is January.
     */
    private fun pickDate(field: Int, year: Int, month: Int, day: Int) {
        compose.onAllNodesWithContentDescription("Extrair")[field].performClick()
        compose.runOnUiThread {
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            dialog.updateDate(year, month, day)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
    }

    @Test
    fun balancesAfterASale() {
        // Empties the bets, so only the seeded bet and the sale below count.
        server.data.add("bets", JsonArray())
        // pending, but today's PT 14h is out (1208 first): a dezena 08 wins 0.50 x 60
        bet("traditional", "pending", "5.00", "0.50", "0", "2025-03-01 11:00:00", """[{"lottery": "PT", "date": "${LocalDate.now()}",
            "extraction": "14h", "market": "dezena", "awards": "1", "hunches": ["08"], "cotation": 60, "unit_amount": 0.5}]""")
        waitFor("CAIXA")
        val sale = LotoPuleHunch("1", "2p500", "2001", "2p500 Preta e Vermelha", "", 2f, 500f, listOf("12", "34"))
        // Posts the sale straight to the API with the session token held by the activity's
        // AuthViewModel, without going through the sale screens.
        val token = ViewModelProvider(compose.activity)[AuthViewModel::class.java].user_token.value
        runBlocking { RetrofitClient.apiService.lotoRegisterBet(token, "100", LotoBetRequest("Cliente", listOf(sale, sale.copy(id = "2", selections = listOf("56", "78"))))) }
        click("CAIXA")
        waitFor("Caixa - Loteria")
        waitFor("3,60")
        click("COMPARTILHAR")
        // Sharing must start a chooser intent and write a non-empty receipt image in the cache.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(File(context.cacheDir, "images/comprovante.png").length() > 0)
        click("IMPRIMIR")
        // In the regex, the dot before 3,60 matches any one character between the currency sign
        // and the amount.
        compose.waitUntil(10_000) { printed().contains("CAIXA: Loteria") && printed().contains(Regex("Total\\.+: +R\\$.3,60")) }
        // Picks the second selectable node by position to switch the cashier to the traditional
        // modality, so reordering those nodes changes what this opens.
        compose.onAllNodes(isSelectable())[1].performScrollTo().performClick()
        waitFor("Caixa - Tradicional")
        waitFor("-45,50")
    }

    @Test
    fun reportForAPeriod() {
        server.data.add("bets", JsonArray())
        // In January 2025 only the lose and winner traditional bets count: entry is 30.00 + 12.50
        // = 42,50 and commission is 3.00 + 1.25 = 4,25. The canceled, February and 2p500 bets are
        // left out.
        bet("traditional", "lose", "30.00", "3.00", "0", "2025-01-05 09:00:00")
        bet("traditional", "winner", "12.50", "1.25", "40.00", "2025-01-20 15:00:00")
        bet("traditional", "canceled", "7.00", "0.70", "0", "2025-01-08 09:00:00")
        bet("traditional", "pending", "99.00", "9.90", "0", "2025-02-03 09:00:00")
        bet("2p500", "pending", "8.00", "0.80", "0", "2025-01-06 09:00:00")
        click("CAIXA")
        click("VER POR DATA")
        compose.onNodeWithContentDescription("Dropdown").performClick()
        click("Tradicional")
        // Index 1 takes the start date, as the printed DE: 01/01/2025 confirms, and index 0 takes
        // the end date.
        pickDate(1, 2025, 0, 1)
        pickDate(0, 2025, 0, 31)
        click("Extrair Relatório")
        waitFor("Relatório - Tradicional")
        waitFor("42,50")
        waitFor("4,25")
        waitFor("-21,75")
        click("Imprimir")
        compose.waitUntil(10_000) { printed().contains("DE: 01/01/2025") && printed().contains(Regex("Entrada\\.+: +R\\$.42,50")) }
    }

    @Test
    fun withNoModuleTheCashierAndItsReportOpen() {
        // Empties the settings' modules list, so the point has no modality.
        server.obj("settings").add("modules", JsonArray())
        click("CAIXA")
        click("VER POR DATA")
        // the report is refused with no module: there is nothing to share
        click("Nota")
        waitFor("Extrair Relatório")
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }

    @Test
    fun salesReportWithNoModuleShowsItsError() {
        server.obj("settings").add("modules", JsonArray())
        waitFor("VENDER")
        // Swaps the activity content for the sales report screen and hands it the activity's
        // AuthViewModel through LocalAuth. Waiting for VENDER first lets the main screen load
        // before the swap.
        compose.runOnUiThread {
            val auth = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
            compose.activity.setContent { CompositionLocalProvider(LocalAuth provides auth) { SalesReportScreen() } }
        }
        click("BUSCAR VENDAS")
        waitFor("NENHUMA MODALIDADE DISPONÍVEL PARA O PONTO")
    }
}
