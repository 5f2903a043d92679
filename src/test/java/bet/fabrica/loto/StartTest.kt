/*
 * From a signed-out start with no saved session, the login form with Operador, Usuário and Senha
 * must show.
 */
package bet.fabrica.loto

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest(signedIn = false) {
    @Test
    fun withNoSavedSessionTheAppOpensTheLogin() {
        waitFor("Operador")
        compose.onNodeWithText("Usuário").assertExists()
        compose.onNodeWithText("Senha").assertExists()
    }
}
