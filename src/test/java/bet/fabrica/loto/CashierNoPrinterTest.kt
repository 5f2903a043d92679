/*
 * Checks that printing from the cashier shows a toast when no printer has been chosen.
 */
package bet.fabrica.loto

import org.junit.Test

class CashierNoPrinterTest : AppTest(printerChosen = false) {
    @Test
    fun printWithNoPrinterChosenIsRefused() {
        click("CAIXA")
        waitFor("Caixa - Loteria")
        click("IMPRIMIR")
        waitForToast("IMPRESSORA NÃO SELECIONADA")
    }
}
