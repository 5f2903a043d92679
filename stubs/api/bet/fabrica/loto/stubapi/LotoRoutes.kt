// Stub API server (see StubServer): the 2p500 lottery. Its contests are data["two500_extractions"];
// a registered bet is kept in data["bets"] (modality "2p500") with its hunches, and a number
// combination is sold once per contest.
package bet.fabrica.loto.stubapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID
import kotlin.random.Random

fun StubServer.lotoRoutes() {
    route("GET", "loto/2p500/extractions") { call ->
        call.user
        ok(list("two500_extractions"))
    }
    route("POST", "loto/2p500/random-hunch") { call ->
        call.user
        val extraction = list("two500_extractions").map { it.asJsonObject }
            .firstOrNull { it["id"].asInt == call.json["contest"]?.asInt } ?: throw Refused(404, "Extração não encontrada")
        val sold = soldHunches(extraction["contest"].asString)
        val digits = digitsOf(extraction["size"].asString)
        val hunch = generateSequence {
            List(extraction["length"].asInt) { Random.nextInt(pow10(digits)).toString().padStart(digits, '0') }
        }.take(1000).firstOrNull { it !in sold } ?: throw Refused(422, "Não há palpites disponíveis")
        ok(mapOf("hunch" to hunch.joinToString("-")))
    }
    route("POST", "loto/bets") { call ->
        val user = call.user
        val body = call.json
        val bets = body.getAsJsonArray("bets") ?: JsonArray()
        if (bets.isEmpty) throw Refused(422, "Quantidade mínima de palpite é 01")
        val extractions = list("two500_extractions").map { it.asJsonObject }
        val taken = mutableMapOf<String, MutableList<List<String>>>()
        val errors = mutableListOf<Map<String, String>>()
        val hunches = JsonArray()
        for (bet in bets.map { it.asJsonObject }) {
            val contest = bet["contest"]?.asString
            val extraction = extractions.firstOrNull { it["contest"].asString == contest }
            val selections = bet.getAsJsonArray("selections")?.map { it.asString } ?: emptyList()
            val sold = if (contest == null) mutableListOf() else taken.getOrPut(contest) { soldHunches(contest).toMutableList() }
            val error = when {
                extraction == null -> "Extração não encontrada"
                selections in sold -> "Palpite ${selections.joinToString("-")} já vendido nesta extração"
                else -> null
            }
            if (error != null || extraction == null) {
                errors.add(mapOf("pule" to (bet["id"]?.asString ?: ""), "error" to (error ?: "")))
                continue
            }
            sold.add(selections)
            hunches.add(JsonObject().apply {
                addProperty("id", bet["id"]?.asString)
                addProperty("loto_id", "2p500")
                addProperty("extraction_id", extraction["id"].asInt)
                addProperty("contest", contest)
                addProperty("contest_datetime", extraction["end_datetime"].asString)
                addProperty("mode", extraction["label"].asString)
                addProperty("use_black_red", extraction["use_black_red"].asBoolean)
                add("selections", JsonArray().apply { selections.forEach { add(it) } })
                addProperty("bet_amount", extraction["bet_amount"].asString)
                addProperty("award_amount", extraction["award_amount"].asString)
                addProperty("commission", money(extraction["bet_amount"].asDouble * extraction["commission_rate"].asDouble))
            })
        }
        if (errors.isNotEmpty()) {
            return@route Reply(422, mapOf("has_pule_error" to true, "error" to "Há palpites recusados", "pule_errors" to errors))
        }
        val lines = hunches.map { it.asJsonObject }
        val id = nextId("bets")
        val stored = JsonObject().apply {
            addProperty("id", id)
            addProperty("coupon", UUID.randomUUID().toString().replace("-", "").take(10).uppercase())
            addProperty("modality", "2p500")
            addProperty("status", "pending")
            addProperty("operator", call.operator)
            addProperty("user_id", user["id"].asInt)
            addProperty("seller_name", user["name"].asString)
            addProperty("client_name", body["client_name"]?.asString ?: "")
            addProperty("created_at", now())
            addProperty("lottery", lines.map { it["mode"].asString }.distinct().joinToString(", "))
            addProperty("bet_amount", money(lines.sumOf { it["bet_amount"].asDouble }))
            addProperty("commission", money(lines.sumOf { it["commission"].asDouble }))
            addProperty("award_amount", money(lines.sumOf { it["award_amount"].asDouble }))
            add("hunches", hunches)
        }
        list("bets").add(stored)
        ok(mapOf("ticket_id" to id))
    }
    route("POST", "loto/ticket") { call ->
        call.user
        ok(lotoTicket { it["id"].asInt == call.json["id"]?.asInt && it["operator"].asString == call.operator })
    }
    // the link a ticket shares: the same ticket, looked up by its coupon
    route("GET", "loto/tickets/{coupon}") { call -> ok(lotoTicket { it["coupon"].asString == call.params["coupon"] }) }
}

/** A 2p500 bet as the app's ticket: the stored bet with its status label and link. */
private fun StubServer.lotoTicket(match: (JsonObject) -> Boolean): JsonObject {
    val bet = list("bets").map { it.asJsonObject }.firstOrNull { it["modality"].asString == "2p500" && match(it) }
        ?: throw Refused(404, "Bilhete não encontrado")
    return bet.deepCopy().apply {
        addProperty("status_label", STATUS_LABELS[bet["status"].asString] ?: bet["status"].asString)
        addProperty("ticket_url", baseUrl + "loto/tickets/" + bet["coupon"].asString)
    }
}

/** The combinations already sold in a contest, by bets that still stand. */
private fun StubServer.soldHunches(contest: String): List<List<String>> =
    list("bets").map { it.asJsonObject }
        .filter { it["modality"].asString == "2p500" && it["status"].asString !in listOf("canceled", "refunded") }
        .flatMap { it.getAsJsonArray("hunches").map { h -> h.asJsonObject } }
        .filter { it["contest"].asString == contest }
        .map { h -> h.getAsJsonArray("selections").map { it.asString } }

/** Digits of each number, by the contest's size. */
private fun digitsOf(size: String): Int = when (size) {
    "dezena" -> 2
    "centena" -> 3
    "dezmilhar" -> 5
    "centenamilhar" -> 6
    else -> 4
}

private fun pow10(n: Int): Int = (1..n).fold(1) { acc, _ -> acc * 10 }


private val STATUS_LABELS = mapOf(
    "pending" to "Pendente", "winner" to "Premiado", "lose" to "Não premiado",
    "canceled" to "Cancelado", "refunded" to "Estornado"
)
