package bet.fabrica.loto

import org.junit.Assert.assertEquals
import org.junit.Test

class RepeatBetTest : AppTest() {
    @Test
    fun aCouponsHunchesAreBetAgainOnTheChosenExtraction() {
        server.obj("jb_settings").addProperty("pay_pix", false)
        click("REPETIR")
        type("Código do bilhete", "JB000600")
        click("BUSCAR")
        click("14:20")
        click("AVANÇAR (1)")
        waitFor("1234-5678")
        waitFor("R$ 6,00")
        click("Pagar")
        waitFor("Bilhete: JB000601")
        val bet = server.list("bets").last().asJsonObject
        assertEquals("traditional", bet["modality"].asString)
        assertEquals(6.0, bet["bet_amount"].asDouble, 0.001)
        val lines = bet.getAsJsonArray("hunches").map { it.asJsonObject }
        assertEquals(listOf("MILHAR", "GRUPO"), lines.map { it["market_label"].asString })
        assertEquals(listOf("14:20", "14:20"), lines.map { it["extraction"].asString })
        assertEquals(todayId(), lines[0]["date"].asString)
    }
}
