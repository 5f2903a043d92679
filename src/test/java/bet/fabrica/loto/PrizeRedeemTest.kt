/*
 * Checks prize payment from VALIDAR PIN: a 2p500 ticket seeded by addBet with its winning result
 * is found by coupon, paid and printed, and the server's bet is marked prize_paid; a blank coupon
 * and a losing ticket are refused with messages.
 */
package bet.fabrica.loto

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

class PrizeRedeemTest : AppTest() {
    @Test
    fun aWonTicketIsPaid() {
        addBet(LOTO_BET)
        click("VALIDAR PIN")
        type("Número do cupom*", "LT2001")
        click("Buscar bilhete")
        waitFor("TOTAL: R$ 500,00")
        click("PAGAR APÓS VALIDAR CPF")
        waitFor("PAGAMENTO CONFIRMADO E IMPRESSO")
        assertTrue(printed().contains("BILHETE: LT2001") && printed().contains("TOTAL: R$ 500,00"))
        assertTrue(server.list("bets")[0].asJsonObject["prize_paid"].asBoolean)
        // back one screen, to the search
        compose.onNodeWithContentDescription("Sair").performClick()
        compose.waitForIdle()
        // After Sair, only the search screen's button has to exist, so the pay screen was left by
        // one step.
        compose.onNodeWithText("Buscar bilhete").assertExists()
    }

    @Test
    fun aBlankCouponAndATicketThatDidNotWinAreRefused() {
        // Only selection 57 changes, to 99, and the ticket must then have no winning line to pay.
        addBet(LOTO_BET.replace("\"57\"", "\"99\""))
        click("VALIDAR PIN")
        click("Buscar bilhete")
        waitFor("Informe o cupom do bilhete.")
        type("Número do cupom*", "LT2001")
        click("Buscar bilhete")
        waitFor("Esse bilhete não tem linhas premiadas para pagar.")
    }
}
