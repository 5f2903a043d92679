package bet.fabrica.loto

import org.junit.Test

class LoginTest : AppTest(signedIn = false) {
    @Test
    fun loginThenActivationOpensTheHomeMenu() {
        type("Operador", "100")
        type("Usuário", "vendedor")
        type("Senha", "1234")
        click("Login")
        type("Código do terminal", "778899")
        click("ATIVAR TERMINAL")
        waitFor("VENDER")
        waitFor("Banca: Banca Central")
    }
}
