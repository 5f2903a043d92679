/*
 * Checks REPETIR: SOLD_BET is put on the server, found by its code, and its MILHAR and GRUPO lines
 * are bet again on today's PT 14:20 extraction. One test pays in cash and checks the new bet's
 * lines and printout. Another pays by PIX and goes on only after the server marks the charge paid,
 * and a third looks up an unknown coupon.
 */
package bet.fabrica.loto

import bet.fabrica.loto.stubapi.payPix
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A traditional bet sold earlier: a MILHAR and a GRUPO line. */
const val SOLD_BET = """{"id": 600, "coupon": "JB000600", "modality": "traditional", "status": "lose", "operator": "100",
 "user_id": 1, "seller_name": "João Vendedor", "client_name": "Carlos", "created_at": "2026-01-10 10:15:00", "bet_amount": 6.0, "commission": 0.6,
 "award_amount": 0.0, "hunches": [{"lottery": "PT", "lottery_label": "PT RIO", "date": "2026-01-10", "extraction": "14h",
 "market": "milhar", "market_label": "MILHAR", "awards": "1", "award_label": "1/1", "hunches": ["1234", "5678"], "cotation": 4000,
 "unit_amount": 2.0, "bet_amount": 4.0}, {"lottery": "PT", "lottery_label": "PT RIO", "date": "2026-01-10", "extraction": "14h",
 "market": "grupo", "market_label": "GRUPO", "awards": "1-2-3-4-5", "award_label": "1/5", "hunches": ["07"], "cotation": 18,
 "unit_amount": 0.4, "bet_amount": 2.0}]}"""

class RepeatBetTest : AppTest() {
    /** REPETIR: the coupon's hunches on a chosen extraction of today, up to the slip. */
    private fun repeatSeededCoupon() {
        // With this bet as id 600, both sales below expect the new coupon JB000601.
        server.list("bets").add(JsonParser.parseString(SOLD_BET))
        click("REPETIR")
        type("Código do bilhete", "JB000600")
        click("BUSCAR")
        click("14:20")
        click("AVANÇAR (1)")
        waitFor("1234-5678")
    }

    @Test
    fun aCouponsHunchesAreBetAgainOnTheChosenExtraction() {
        // With pay_pix false, Pagar is expected to go straight to the ticket here, with no payment
        // choice.
        server.obj("jb_settings").addProperty("pay_pix", false)
        repeatSeededCoupon()
        // R$ 6,00 is the sold coupon's two line amounts, 4.0 + 2.0, carried over unchanged.
        waitFor("R$ 6,00")
        click("Pagar")
        waitFor("Bilhete: JB000601")
        val bet = server.list("bets").last().asJsonObject
        assertEquals("traditional", bet["modality"].asString)
        assertEquals(6.0, bet["bet_amount"].asDouble, 0.001)
        val lines = bet.getAsJsonArray("hunches").map { it.asJsonObject }
        assertEquals(listOf("MILHAR", "GRUPO"), lines.map { it["market_label"].asString })
        assertEquals(listOf("PT 14h", "PT 14h"), lines.map { it["lottery"].asString + " " + it["extraction"].asString })
        // Lottery and 14h stay from the coupon, while the date becomes today's.
        assertEquals(todayId(), lines[0]["date"].asString)
        click("IMPRIMIR")
        compose.waitUntil(10_000) { printed().contains("TOTAL: ") }
        val paper = printed()
        assertTrue(paper, listOf("BILHETE: JB000601", "CLIENTE: Todos", "PT RIO", "MILHAR", "GRUPO").all { it in paper })
    }

    @Test
    fun aPixBetGoesOnOnlyOnceTheServerSaysItIsPaid() {
        // With min_amount_gift_number at 5.0, below the R$ 6,00 sale, the flow is expected to ask
        // for a gift milhar, typed as 4321 and later shown on the ticket.
        server.obj("jb_settings").addProperty("min_amount_gift_number", 5.0)
        repeatSeededCoupon()
        click("Pagar")
        type("0000", "4321")
        click("Confirmar")
        click("PIX")
        type("000.000.000-00", "12345678909")
        click("Confirmar")
        // The PIX text shown carries the charge id pix-1 and the amount 6.00.
        waitFor("pix:pix-1:100:6.00")
        click("JÁ PAGUEI")
        // Before payPix, the first JÁ PAGUEI must leave the sale unfinished; the ticket comes only
        // after the charge is paid.
        waitFor("Pagamento ainda não confirmado")
        server.payPix("pix-1")
        click("JÁ PAGUEI")
        waitFor("Bilhete: JB000601")
        waitFor("Milhar brinde: 4321")
        val bet = server.list("bets").last().asJsonObject
        assertTrue(bet["paid"].asBoolean)
        // The CPF typed as bare digits is stored as the bet's document the same way.
        assertEquals("12345678909", bet["document"].asString)
    }

    @Test
    fun anUnknownCouponIsNotRepeated() {
        click("REPETIR")
        type("Código do bilhete", "JB999999")
        click("BUSCAR")
        waitFor("Bilhete não encontrado")
    }
}
