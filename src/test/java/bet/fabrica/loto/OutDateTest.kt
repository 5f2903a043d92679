/*
 * Checks that a server app_version other than the app's leads to the outdated-version screen,
 * which names that version.
 */
package bet.fabrica.loto

import org.junit.Test

class OutDateTest : AppTest() {
    init {
        // This is set when the test class is built, before the rule chain launches MainActivity,
        // so the app sees it from the start.
        server.obj("settings").addProperty("app_version", "2.0.0")
    }

    @Test
    fun aVersionOtherThanTheServersOpensOutDate() {
        waitFor("Versão desatualizada")
        waitFor("Versão disponível: 2.0.0")
    }
}
