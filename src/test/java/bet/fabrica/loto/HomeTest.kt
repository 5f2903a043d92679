package bet.fabrica.loto

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeShowsTheServersSettings() {
        waitFor("Banca: Banca Central")
        waitFor("Operador: vendedor")
        waitFor("Versão: 1.0.0")
    }

    @Test
    fun logoutClearsTheSessionAndOpensTheLogin() {
        click("SAIR")
        waitFor("Operador")
        val prefs = PrinterPreferences(context)
        compose.waitUntil(10_000) { runBlocking { prefs.loadToken() == "" && prefs.loadFbAppId() == null } }
    }

    @Test
    fun changePasswordStoresTheNewPasswordOnTheServer() {
        click("SENHA")
        type("Senha atual", "1234")
        type("Nova senha", "4321")
        type("Confirmar nova senha", "4321")
        click("SALVAR")
        waitFor("VENDER")
        assertEquals("4321", server.list("users")[0].asJsonObject["password"].asString)
    }

    @Test
    fun regulationShowsTheServersRules() {
        click("REGULAMENTO")
        waitFor(server.data["regulation"].asString)
    }
}
