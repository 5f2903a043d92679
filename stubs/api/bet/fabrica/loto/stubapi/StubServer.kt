// A small working replacement for the betting back end that RetrofitClient talks to (the real one
// can't be had): the JDK's HTTP server with Gson. Its state starts from stubs/api/data.json, and
// every answer is computed from that state and from what earlier calls stored.
package bet.fabrica.loto.stubapi

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/** An answer with an HTTP status; the body is sent as JSON. */
class Reply(val status: Int, val body: Any?)

/** Thrown by a handler to answer with an error in the DefaultError shape. */
class Refused(val status: Int, message: String) : Exception(message)

class Call(
    val server: StubServer,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val text: String
) {
    val operator: String get() = headers["operator"] ?: ""
    val json: JsonObject get() = JsonParser.parseString(text.ifBlank { "{}" }).asJsonObject
    fun <T> body(type: Class<T>): T = server.gson.fromJson(text, type)

    /** The user whose token this call carries, or a 401 refusal. */
    val user: JsonObject
        get() {
            val token = (headers["authorization"] ?: "").removePrefix("Bearer ").trim()
            val user = server.sessions[token] ?: throw Refused(401, "Sessão inválida")
            if (user["operator"].asString != operator) throw Refused(401, "Operador inválido")
            return user
        }
}

/** The server's clock, as the app shows dates: "yyyy-MM-dd HH:mm:ss". */
fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** An amount as the server sends it: "12.50". */
fun money(value: Double): String = String.format(Locale.US, "%.2f", value)

class StubServer(private val dataFile: File = File("stubs/api/data.json")) {
    val gson: Gson = GsonBuilder().serializeNulls().create()
    lateinit var data: JsonObject
        private set
    /** token -> user */
    val sessions = mutableMapOf<String, JsonObject>()
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Reply>>()
    private val names = mutableListOf<List<String>>()
    private var http: HttpServer? = null
    var baseUrl = ""
        private set

    init {
        reset()
        accountRoutes()
        lotoRoutes()
        cashierRoutes()
        jbRoutes()
        ticketRoutes()
        resultRoutes()
    }

    /** Back to the state of data.json, with no session open. */
    @Synchronized
    fun reset() {
        data = JsonParser.parseString(dataFile.readText()).asJsonObject
        sessions.clear()
    }

    fun list(name: String): JsonArray = data.getAsJsonArray(name)
    fun obj(name: String): JsonObject = data.getAsJsonObject(name)
    fun newToken(user: JsonObject): String = UUID.randomUUID().toString().also { sessions[it] = user }
    /** One past the highest id in the list, so every route that adds to it numbers alike. */
    fun nextId(name: String): Int = (list(name).maxOfOrNull { it.asJsonObject["id"].asInt } ?: 0) + 1

    /** path like "tickets/{id}" under /api/ */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        val keys = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex("/api/" + path.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes.add(Triple(method, pattern, handler))
        names.add(keys)
    }

    fun ok(body: Any?) = Reply(200, body)

    fun start(port: Int = DEFAULT_PORT): StubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        http = server
        baseUrl = "http://127.0.0.1:${server.address.port}/api/"
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val index = routes.indexOfFirst { it.first == exchange.requestMethod && it.second.matches(path) }
            if (index < 0) throw Refused(404, "Rota não encontrada")
            val values = routes[index].second.matchEntire(path)!!.groupValues.drop(1)
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val call = Call(this, names[index].zip(values).toMap(), query, headers, exchange.requestBody.readBytes().decodeToString())
            synchronized(this) { routes[index].third(call) }
        } catch (e: Refused) {
            Reply(e.status, mapOf("error" to e.message))
        } catch (e: Exception) {
            Reply(500, mapOf("error" to e.toString()))
        }
        val body = reply.body
        val bytes = if (body is ByteArray) body else (if (body is JsonElement) body.toString() else gson.toJson(body)).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** RetrofitClient's default address points here. */
        const val DEFAULT_PORT = 8765
        private var shared: StubServer? = null

        /**
         * The one server of a test run, as it was in data.json. It listens on a free port, which
         * RetrofitClient is pointed at, so that test runs side by side don't meet.
         */
        @JvmStatic
        @Synchronized
        fun shared(): StubServer = (shared ?: StubServer().start(0).also {
            shared = it
            System.setProperty("loto.api.url", it.baseUrl)
        }).apply { reset() }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer().start(args.firstOrNull()?.toInt() ?: DEFAULT_PORT)
            println("Stub API server on ${server.baseUrl}")
        }
    }
}
