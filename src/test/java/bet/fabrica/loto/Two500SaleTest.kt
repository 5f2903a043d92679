package bet.fabrica.loto

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// a phone-sized screen: the hunch screen's keyboard takes the height the rest leaves
@Config(qualifiers = "w360dp-h720dp")
class Two500SaleTest : AppTest() {
    private val model get() = ViewModelProvider(compose.activity)[AuthViewModel::class.java]

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** VENDER -> Loteria -> the black/red contest, its random hunch loaded. */
    private fun openContest() {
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
        digits.forEach { click(it.toString()) }
        click("ADICIONAR")
        waitFor("Qtd. palpites: $count")
        waitGone("Carregando...")
    }

    @Test
    fun aHunchTheServerRefusesMarksItsRow() {
        openContest()
        addHunch("1234", 1)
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
        compose.onNode(hasContentDescription("Remover palpite")).performClick()
        click("Remover")
        waitFor("Nenhum palpite")
        click("FINALIZAR")
        assertEquals("Quantidade mínima de palpite é 01", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.list("bets").size())
    }
}
