/*
 * Opens the traditional results for today's date, one lottery and one extraction, then checks a
 * drawn extraction's first prize on screen and on paper, and the empty message for an extraction
 * with no result.
 */
package bet.fabrica.loto

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class ResultsTest : AppTest() {
    /** Today's extraction of that lottery, its group opened. */
    private fun pick(lottery: String, extraction: String) {
        click("RESULTADOS")
        click("TRADICIONAL")
        click("Hoje · " + SimpleDateFormat("dd/MM/yyyy").format(Date()))
        click(lottery)
        click("$lottery $extraction")
        click("VER RESULTADOS (1)")
    }

    @Test
    fun aChosenExtractionShowsItsDraw() {
        pick("PT RIO", "14h")
        // Screen and paper show the same prize in two formats: a dotted number and a G. group on
        // screen, and a dash before the group when printed.
        waitFor("1º: 1.208  G.02  ÁGUIA")
        compose.onNodeWithContentDescription("Imprimir").performClick()
        compose.waitUntil(10_000) { printed().contains("PT RIO 14h") && printed().contains("1º 1.208 - G.02 ÁGUIA") }
    }

    @Test
    fun anExtractionWithNoResultShowsNone() {
        pick("PTV RIO", "16h")
        waitFor("Nenhum resultado para as extrações escolhidas.")
    }
}
