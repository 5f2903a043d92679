package bet.fabrica.loto

import bet.fabrica.loto.stubapi.payPix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RepeatBetTest : AppTest() {
    /** REPETIR: the coupon's hunches on a chosen extraction of today, up to the slip. */
    private fun repeatSeededCoupon() {
        click("REPETIR")
        type("Código do bilhete", "JB000600")
        click("BUSCAR")
        click("14:20")
        click("AVANÇAR (1)")
        waitFor("1234-5678")
    }

    @Test
    fun aCouponsHunchesAreBetAgainOnTheChosenExtraction() {
        server.obj("jb_settings").addProperty("pay_pix", false)
        repeatSeededCoupon()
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

    @Test
    fun aPixBetGoesOnOnlyOnceTheServerSaysItIsPaid() {
        server.obj("jb_settings").addProperty("min_amount_gift_number", 5.0)
        repeatSeededCoupon()
        click("Pagar")
        type("0000", "4321")
        click("Confirmar")
        click("PIX")
        type("000.000.000-00", "12345678909")
        click("Confirmar")
        waitFor("pix:pix-1:100:6.00")
        click("JÁ PAGUEI")
        waitFor("Pagamento ainda não confirmado")
        server.payPix("pix-1")
        click("JÁ PAGUEI")
        waitFor("Bilhete: JB000601")
        waitFor("Milhar brinde: 4321")
        val bet = server.list("bets").last().asJsonObject
        assertTrue(bet["paid"].asBoolean)
        assertEquals("12345678909", bet["document"].asString)
    }

    @Test
    fun theJbTicketPrintsOnTheChosenPrinter() {
        server.obj("jb_settings").addProperty("pay_pix", false)
        repeatSeededCoupon()
        click("Pagar")
        click("IMPRIMIR")
        compose.waitUntil(10_000) { printed().contains("TOTAL: ") }
        val paper = printed()
        assertTrue(paper, listOf("BILHETE: JB000601", "CLIENTE: Todos", "PT RIO", "MILHAR", "GRUPO").all { it in paper })
    }

    @Test
    fun anUnknownCouponIsNotRepeated() {
        click("REPETIR")
        type("Código do bilhete", "JB999999")
        click("BUSCAR")
        waitFor("Bilhete não encontrado")
    }
}
