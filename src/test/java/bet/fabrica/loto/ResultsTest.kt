package bet.fabrica.loto

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class ResultsTest : AppTest() {
    private fun pick(extraction: String) {
        click("RESULTADOS")
        click("TRADICIONAL")
        click("Hoje · " + SimpleDateFormat("dd/MM/yyyy").format(Date()))
        click(extraction)
        click("VER RESULTADOS (1)")
    }

    @Test
    fun aChosenExtractionShowsItsDraw() {
        pick("PT RIO 14:20")
        waitFor("1º: 1.208  G.02  ÁGUIA")
        compose.onNodeWithContentDescription("Imprimir").performClick()
        compose.waitUntil(10_000) { printed().contains("PT RIO 14:20") && printed().contains("1º 1.208 - G.02 ÁGUIA") }
    }

    @Test
    fun anExtractionWithNoResultShowsNone() {
        pick("PT RIO 16:20")
        waitFor("Nenhum resultado para as extrações escolhidas.")
    }
}
