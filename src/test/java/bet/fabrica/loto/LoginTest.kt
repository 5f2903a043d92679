/*
 * Drives login and terminal activation from a signed-out start against the auth/login and
 * terminal/activate routes: a right password with a known code reaches the home menu, while blank
 * fields, a wrong password and an unknown code are refused.
 */
package bet.fabrica.loto

import org.junit.Test

class LoginTest : AppTest(signedIn = false) {
    private fun login(password: String) {
        type("Operador", "100")
        type("Usuário", "vendedor")
        if (password.isNotEmpty()) type("Senha", password)
        click("Login")
    }

    @Test
    fun loginThenActivationOpensTheHomeMenu() {
        login("1234")
        type("Código do terminal", "778899")
        click("ATIVAR TERMINAL")
        waitFor("VENDER")
        waitFor("Banca: Banca Central")
    }

    @Test
    fun anEmptyFieldIsRefusedBeforeAnyCall() {
        login("")
        waitForToast("Por favor, preencha todos os campos!")
    }

    @Test
    fun aWrongPasswordIsRefused() {
        login("9999")
        // The server answers 401 with its own text, but the app shows its generic toast and stays
        // on the form.
        waitForToast("Erro ao fazer login")
        waitFor("Senha")
    }

    @Test
    fun aWrongTerminalCodeShowsTheServersError() {
        login("1234")
        type("Código do terminal", "000000")
        click("ATIVAR TERMINAL")
        // The route's 422 message is awaited verbatim, so the app shows the server's text here.
        waitFor("Código de terminal inválido")
    }
}
