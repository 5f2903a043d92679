// Stub API server (see StubServer): login, session check, settings, terminal activation, password
// change and the rules text.
package bet.fabrica.loto.stubapi

import com.google.gson.JsonObject
import java.util.Base64

fun StubServer.accountRoutes() {
    route("POST", "auth/login") { call ->
        val body = call.json
        val user = list("users").map { it.asJsonObject }.firstOrNull {
            it["operator"].asString == call.operator && it["username"].asString == body["username"]?.asString
        }
        if (user == null || user["password"].asString != body["password"]?.asString) {
            throw Refused(401, "Usuário ou senha inválidos")
        }
        ok(mapOf("token" to newToken(user), "user" to publicUser(user)))
    }
    route("GET", "auth/validate") { call -> ok(mapOf("user" to publicUser(call.user))) }
    route("GET", "settings") { call ->
        call.user
        val settings = obj("settings").deepCopy()
        settings.addProperty("logo_url", baseUrl + "logo.png")
        ok(settings)
    }
    // the logo that the settings point at: the same image the printers print
    route("GET", "logo.png") {
        ok(Base64.getDecoder().decode(obj("settings")["logo_printer_content"].asString))
    }
    route("POST", "terminal/activate") { call ->
        call.user
        val body = call.json
        val terminal = list("terminals").map { it.asJsonObject }.firstOrNull {
            it["code"].asString == body["code"]?.asString && it["operator"].asString == call.operator
        } ?: throw Refused(422, "Código de terminal inválido")
        terminal.addProperty("device_id", body["device_id"]?.asString)
        ok(mapOf("fbapp_id" to terminal["fbapp_id"].asString))
    }
    route("POST", "auth/password") { call ->
        val user = call.user
        val body = call.json
        val newPass = body["new_pass"]?.asString ?: ""
        when {
            user["password"].asString != body["current_pass"]?.asString -> throw Refused(422, "Senha atual incorreta")
            newPass.isBlank() -> throw Refused(422, "Informe a nova senha")
            newPass != body["confirm_pass"]?.asString -> throw Refused(422, "A confirmação não confere com a nova senha")
        }
        user.addProperty("password", newPass)
        ok(mapOf("message" to "Senha alterada com sucesso"))
    }
    route("GET", "regulation") { call ->
        call.user
        ok(mapOf("regulation" to data["regulation"].asString))
    }
}

/** The user as the app sees it: no password. */
fun publicUser(user: JsonObject): JsonObject = user.deepCopy().apply { remove("password") }
