/*
 * Walks a traditional sale from VENDER through the extraction list, the MILHAR keypad, the award
 * and amount screen and the slip to the ticket, then checks the lines the server stores. Other
 * tests stop the user: fewer hunches than min_qtd_hunches, a past date_limit that leaves no
 * lottery, and a missing or too small amount. The helpers click digits on the app's own keypad and
 * confirm through its Confirm icon, then let the screen settle before the next step.
 */
package bet.fabrica.loto

import android.view.KeyEvent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class TraditionalBetTest : AppTest() {
    /** VENDER -> Tradicional -> today's PT RIO 14:20 -> MILHAR, the hunch screen. */
    private fun openMilharHunches() {
        click("VENDER")
        click("Tradicional")
        click("14:20")
        click("AVANÇAR (1)")
        click("MILHAR")
    }

    /**
     * Each digit is clicked as a keypad key, not typed into a field, so the hunch goes through the
     * keypad's own handling.
     */
    private fun typeHunch(digits: String) = digits.forEach { click(it.toString()) }

    private fun confirmHunches() {
        compose.onNodeWithContentDescription("Confirm").performClick()
        compose.waitForIdle()
    }

    @Test
    fun aTraditionalBetGoesFromTheLotteryToTheTicket() {
        server.obj("jb_settings").addProperty("pay_pix", false)
        click("VENDER")
        click("Tradicional")
        waitFor("16:20")
        // a favourite extraction comes first
        compose.onAllNodesWithContentDescription("Favoritar extração")[2].performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        assertTrue(top("16:20") < top("11:20"))
        click("14:20")
        click("AVANÇAR (1)")
        click("MILHAR")
        typeHunch("1234")
        typeHunch("5678")
        // Two four-digit runs on the keypad give two hunches with no confirm between them.
        waitFor("2 palpite(s)")
        confirmHunches()
        click("COMBINAR VÁRIAS")
        // Choosing 1/1 and 2/2 gives two lines, one per award, which is why the button reads
        // AVANÇAR (2).
        click("1/1")
        click("2/2")
        click("AVANÇAR (2)")
        // The first line's 10 is a total over its two hunches, 5.0 each; the last line's 1 with EM
        // CADA is per hunch, 2.0 in all. So the lines store 10.0 and 2.0 with units 5.0 and 1.0,
        // and the total is 10 + 2 = 12.
        compose.onNode(hasSetTextAction()).performTextInput("10")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("1")
        compose.onAllNodesWithText("EM CADA").onLast().performClick()
        waitFor("Total: R$ 12,00")
        click("ADICIONAR À APOSTA")
        waitFor("R$ 12,00")
        compose.onNodeWithText("Todos").performTextReplacement("Maria")
        click("Pagar")
        waitFor("Bilhete: JB000001")
        waitFor("Cliente: Maria")
        val lines = server.list("bets").last().asJsonObject.getAsJsonArray("hunches").map { it.asJsonObject }
        assertEquals(listOf("1", "2"), lines.map { it["awards"].asString })
        assertEquals(listOf(10.0, 2.0), lines.map { it["bet_amount"].asDouble })
        assertEquals(listOf(5.0, 1.0), lines.map { it["unit_amount"].asDouble })
        assertEquals(listOf("1234", "5678"), lines[0].getAsJsonArray("hunches").map { it.asString })
    }

    @Test
    fun fewerHunchesThanTheSettingsAskForStayOnTheHunches() {
        // With min_qtd_hunches 2 and one hunch typed, confirming must only show the toast and keep
        // the keypad, so COMBINAR VÁRIAS never appears.
        server.obj("jb_settings").addProperty("min_qtd_hunches", 2)
        openMilharHunches()
        typeHunch("1234")
        confirmHunches()
        assertEquals("Mínimo de 2 palpite(s)", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("COMBINAR VÁRIAS").assertDoesNotExist()
    }

    @Test
    fun theBackKeyLeavesTheKeypad() {
        openMilharHunches()
        // A full back press is a down and an up event, sent on the UI thread; it must bring back
        // the Modalidade screen.
        compose.runOnUiThread {
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { compose.activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        }
        waitFor("Modalidade")
    }

    @Test
    fun withTheDateLimitPastNoLotteryIsOffered() {
        // A date_limit in 2000 is already past, so no lottery may be offered.
        server.obj("jb_settings").addProperty("date_limit", "2000-01-01")
        click("VENDER")
        click("Tradicional")
        waitFor("Nenhuma loteria disponível no momento.")
    }

    @Test
    fun anAmountBelowTheMinimumIsRefused() {
        server.obj("jb_settings").addProperty("pay_pix", false)
        openMilharHunches()
        typeHunch("1234")
        confirmHunches()
        click("1/1")
        click("ADICIONAR À APOSTA")
        // An empty amount is refused on adding, before the slip.
        assertEquals("Informe o valor da colocação 1/1", ShadowToast.getTextOfLatestToast())
        // 0,50 passes the add step, but paying shows the R$ 1,00 minimum and flags the bet, and no
        // bet reaches the server.
        compose.onNode(hasSetTextAction()).performTextInput("0,50")
        click("ADICIONAR À APOSTA")
        click("Pagar")
        waitFor("Valor mínimo de R$ 1,00")
        waitFor("Verifique as apostas destacadas")
        assertEquals(0, server.list("bets").size())
        // another award for the same hunches, through the add-more dialog
        click("OK")
        click("Adicionar mais")
        click("Outra colocação")
        waitFor("COMBINAR VÁRIAS")
    }

    /**
     * Reads the node's top edge in root coordinates, so a smaller value is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
}
