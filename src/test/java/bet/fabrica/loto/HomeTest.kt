/*
 * Checks the signed-in start's home screen against the server's settings: bank, operator and
 * version texts, then the logo bitmap, which arrives by a separate request. Other tests check that
 * logout or an emptied session list leads back to the login, and that a password change reaches
 * the server's user. The regulation test shows the server's rules and prints them.
 */
package bet.fabrica.loto

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

// NATIVE graphics, as in StartApp, so that the settings' logo decodes
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest : AppTest() {
    @Test
    fun homeShowsTheServersSettings() {
        waitFor("Banca: Banca Central")
        waitFor("Operador: vendedor")
        waitFor("Versão: 1.0.0")
        val auth = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
        // appLogoBitmap is filled from the logo_url that the settings route adds, and that route
        // serves the decoded logo_printer_content; only a non-null bitmap within 10 s is required.
        compose.waitUntil(10_000) { auth.appLogoBitmap.value != null }
    }

    @Test
    fun aSavedTokenTheServerRefusesOpensTheLoginAtTheNextStart() {
        waitFor("VENDER")
        // Empties server.sessions while the app keeps the token it saved; the relaunch below then
        // starts with that token and must end on the login's Operador field.
        server.sessions.clear()
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { waitFor("Operador") }
    }

    @Test
    fun logoutClearsTheSessionAndOpensTheLogin() {
        click("SAIR")
        waitFor("Operador")
        val auth = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
        // Logout must leave the token as an empty string, not null, while the settings and the
        // fbapp id go back to null.
        assertEquals(listOf("", null, null), listOf(auth.user_token.value, auth.appSettings.value, auth.fbAppId.value))
    }

    @Test
    fun changePasswordStoresTheNewPasswordOnTheServer() {
        click("SENHA")
        type("Senha atual", "1234")
        type("Nova senha", "4321")
        type("Confirmar nova senha", "4321")
        click("SALVAR")
        waitFor("VENDER")
        // The auth/password route writes new_pass only when current_pass matches and confirm_pass
        // equals it, so finding 4321 shows all three fields were sent.
        assertEquals("4321", server.list("users")[0].asJsonObject["password"].asString)
    }

    @Test
    fun regulationShowsAndPrintsTheServersRules() {
        click("REGULAMENTO")
        waitFor(server.data["regulation"].asString)
        click("IMPRIMIR")
        compose.waitUntil(10_000) { printed().contains("REGULAMENTO. 1. Somente maiores\n") }
    }
}
