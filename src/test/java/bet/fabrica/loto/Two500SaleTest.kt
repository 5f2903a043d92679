/*
 * Sells 2p500 Preta e Vermelha tickets on a phone-sized screen: it opens the contest from VENDER,
 * adds the random hunch and typed ones to the slip, names the client and confirms. The tests then
 * check the stored bet and ticket, the shared link and the printout, a refused duplicate hunch
 * marked on its row, and a slip emptied before finishing. model asks for the activity's
 * AuthViewModel again on each use, and waitGone waits until a text has left the screen.
 */
package bet.fabrica.loto

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import com.google.gson.JsonObject
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// a phone-sized screen: the hunch screen's keyboard takes the height the rest leaves
@Config(qualifiers = "w360dp-h720dp")
class Two500SaleTest : AppTest() {
    /**
     * A getter, not a stored value, so each use gets the view model of the activity open at that
     * moment.
     */
    private val model get() = ViewModelProvider(compose.activity)[AuthViewModel::class.java]

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** VENDER -> Loteria -> the black/red contest, its random hunch loaded. */
    private fun openContest() {
        // Allows 30 s for the home menu, three times the other waits.
        waitFor("VENDER", 30_000)
        click("VENDER")
        waitFor("Tradicional")
        click("Loteria")
        click("2p500 Preta e Vermelha")
        waitFor("Qtd. palpites: 0")
        waitGone("Carregando...")
    }

    /** Adds the typed hunch (or the random one when digits is empty) to the slip. */
    private fun addHunch(digits: String, count: Int) {
        // With empty digits no key is clicked, so ADICIONAR adds the random hunch loaded
        // beforehand.
        digits.forEach { click(it.toString()) }
        click("ADICIONAR")
        waitFor("Qtd. palpites: $count")
        // After the count goes up, Carregando... has to leave again before the next key press.
        waitGone("Carregando...")
    }

    /** A random hunch and the typed 56/78 sold to Ana Lima: the ticket screen open. */
    private fun sellTicket(): JsonObject {
        openContest()
        addHunch("", 1)
        addHunch("5678", 2)
        click("AVANÇAR")
        compose.onNode(hasSetTextAction() and hasText("Nome do Cliente:")).performTextReplacement("Ana Lima")
        click("FINALIZAR")
        // the server holds the sale: it can't be confirmed a second time meanwhile
        synchronized(server) {
            click("Sim")
            compose.onNodeWithText("Sim").assertIsNotEnabled()
        }
        waitFor("Cliente: Ana Lima")
        // No bet was stored before, so index 0 is this sale.
        return server.list("bets")[0].asJsonObject
    }

    @Test
    fun sellATicketAndShareItsLink() {
        val bet = sellTicket()
        // Two hunches at 4.00 in all; the ticket below must show the same TOTAL: R$ 4,00.
        assertEquals(listOf("2p500", "Ana Lima", "4.00", "2"),
            listOf(bet["modality"].asString, bet["client_name"].asString, bet["bet_amount"].asString, bet["hunches"].asJsonArray.size().toString()))
        waitFor("Bilhete: ${bet["coupon"].asString}")
        // The typed 5678 splits into Preta 56 and vermelha 78.
        waitFor("Preta: 56")
        waitFor("vermelha: 78")
        waitFor("TOTAL: R$ 4,00")
        click("ENVIAR")
        click("Compartilhar link")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        // The share goes through a chooser, so the link is the EXTRA_TEXT of the intent wrapped in
        // its EXTRA_INTENT.
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals(server.baseUrl + "loto/tickets/" + bet["coupon"].asString, link)
    }

    @Test
    fun printTheTicket() {
        val coupon = sellTicket()["coupon"].asString
        click("IMPRIMIR")
        compose.waitUntil(10_000) { printed().contains("TOTAL: ") }
        val paper = printed()
        listOf("BILHETE: $coupon", "CLIENTE: Ana Lima", "2p500 Preta e Vermelha", "PRETA...: 56", "VERMELHA: 78")
            .forEach { assertTrue(it, paper.contains(it)) }
    }

    @Test
    fun aHunchTheServerRefusesMarksItsRow() {
        openContest()
        addHunch("1234", 1)
        // The same hunch twice: only the second row may carry an error, and no bet is stored.
        addHunch("1234", 2)
        click("AVANÇAR")
        click("FINALIZAR")
        click("Sim")
        waitFor("Há palpites recusados")
        val hunches = model.lotoPuleHunches.value
        assertEquals(listOf(false, true), hunches.map { model.hasPuleError(it.id) })
        assertEquals(0, server.list("bets").size())
    }

    @Test
    fun anEmptySlipIsNotRegistered() {
        openContest()
        addHunch("", 1)
        click("AVANÇAR")
        // Removing the only hunch, confirmed in its dialog, leaves the slip empty.
        compose.onNode(hasContentDescription("Remover palpite")).performClick()
        click("Remover")
        waitFor("Nenhum palpite")
        click("FINALIZAR")
        // FINALIZAR on an empty slip stops at this toast, and the server still holds no bet.
        assertEquals("Quantidade mínima de palpite é 01", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.list("bets").size())
    }
}
