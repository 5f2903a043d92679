package bet.fabrica.loto

import org.junit.Test

class PrizeRedeemTest : AppTest() {
    @Test
    fun aBlankCouponAndATicketThatDidNotWinAreRefused() {
        addBet(LOTO_BET.replace("\"57\"", "\"99\""))
        click("VALIDAR PIN")
        click("Buscar bilhete")
        waitFor("Informe o cupom do bilhete.")
        type("Número do cupom*", "LT2001")
        click("Buscar bilhete")
        waitFor("Esse bilhete não tem linhas premiadas para pagar.")
    }
}
