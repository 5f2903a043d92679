// Stub API server (see StubServer): the draw results by day, lottery and extraction, and the prize
// check that compares a bet's lines with them. A result in data.json names its day as days_ago
// (0 is today), so the results stay in the app's last days.
package bet.fabrica.loto.stubapi

import com.google.gson.JsonObject
import java.time.LocalDate

fun StubServer.resultRoutes() {
    // the extractions of a day, a group for each lottery drawn that weekday; finished once its result is out
    route("GET", "results/extractions") { call ->
        call.user
        val date = call.query["date"] ?: throw Refused(422, "Data inválida")
        ok(mapOf("date" to date, "groups" to resultLotteries(date).map { lottery ->
            mapOf("id" to lottery["lottery"].asString, "label" to lottery["label"].asString,
                "extractions" to lottery.getAsJsonArray("extractions").map { it.asJsonObject }.map {
                    val extraction = it["extraction"].asString
                    mapOf("label" to "${lottery["label"].asString} $extraction", "lottery" to lottery["lottery"].asString,
                        "extraction" to extraction, "datetime" to "$date ${it["time"].asString}:00",
                        "finished" to (draw(date, lottery["lottery"].asString, extraction) != null))
                })
        }))
    }
    // the draws of the chosen extractions that have a result
    route("POST", "results/draws") { call ->
        call.user
        val body = call.json
        val date = body["date"].asString
        ok(body.getAsJsonArray("extractions").map { it.asJsonObject }.mapNotNull { query ->
            val lottery = query["lottery"].asString
            val extraction = query["extraction"].asString
            draw(date, lottery, extraction)?.let { prizes ->
                val label = resultLotteries(date).firstOrNull { it["lottery"].asString == lottery }?.get("label")?.asString ?: lottery
                mapOf("lottery" to lottery, "extraction" to extraction, "label" to "$label $extraction", "date" to date,
                    "items" to prizes.mapIndexed { i, result ->
                        mapOf("position" to "${i + 1}º", "result" to result, "group" to group(result).toString().padStart(2, '0'),
                            "animal" to list("animals")[group(result) - 1].asString)
                    })
            }
        })
    }
}

/** The lotteries (jb_lotteries) drawn on that day's weekday. */
private fun StubServer.resultLotteries(date: String) = list("jb_lotteries").map { it.asJsonObject }.filter { lottery ->
    lottery.getAsJsonArray("weekdays").any { it.asInt == LocalDate.parse(date).dayOfWeek.value }
}

/**
 * The numbers drawn (first prize first) for that day's extraction, or null while it has no result.
 * A 2p500 contest (lottery "2p500", extraction its contest) is drawn once, so it needs no date.
 */
fun StubServer.draw(date: String?, lottery: String, extraction: String): List<String>? = list("results").map { it.asJsonObject }
    .firstOrNull {
        (date == null || LocalDate.now().minusDays(it["days_ago"].asLong).toString() == date) &&
            it["lottery"].asString == lottery && it["extraction"].asString == extraction
    }?.getAsJsonArray("prizes")?.map { it.asString }

/** The animal group (1 to 25) of a drawn number: four tens each, 00 being the last. */
fun group(result: String): Int = result.takeLast(2).toInt().let { if (it == 0) 25 else (it - 1) / 4 + 1 }

/**
 * The lines of a bet, each a pick against its draw: "won" with its award, "lost", or "pending"
 * while the draw has no result. A 2p500 hunch (selections) wins its award_amount when every
 * selection ends one of the contest's numbers; a traditional pick wins unit_amount x cotation when
 * each of its parts ("12x34" has two) ends a number drawn in its awards range ("1", "1-2-3-4-5"),
 * or is that number's group when its modality's size is "group".
 */
fun StubServer.betLines(bet: JsonObject): List<Map<String, Any?>> = bet.getAsJsonArray("hunches").map { it.asJsonObject }.flatMap { h ->
    if (h.has("selections")) {
        val prizes = draw(null, "2p500", h["contest"].asString)
        val picks = h.getAsJsonArray("selections").map { it.asString }
        val won = prizes != null && picks.all { pick -> prizes.any { it.endsWith(pick) } }
        listOf(line(h["contest"].asString, h["mode"]?.asString ?: "2p500", picks.joinToString("-"), h["bet_amount"].asDouble,
            h["award_amount"].asDouble / h["bet_amount"].asDouble, prizes, won, h["award_amount"].asDouble))
    } else {
        val positions = Regex("\\d+").findAll(h["awards"].asString).map { it.value.toInt() }.toList()
        val prizes = draw(h["date"].asString, h["lottery"].asString, h["extraction"].asString)?.filterIndexed { i, _ -> i + 1 in positions }
        val byGroup = data.getAsJsonArray("jb_modalities")?.map { it.asJsonObject }
            ?.firstOrNull { it["id"].asString == h["market"].asString }?.get("size")?.asString == "group"
        h.getAsJsonArray("hunches").map { it.asString }.map { pick ->
            val won = prizes != null && pick.split(Regex("\\D+")).filter { it.isNotEmpty() }.all { part ->
                prizes.any { if (byGroup) group(it) == part.toInt() else it.endsWith(part) }
            }
            line("${h["lottery_label"]?.asString ?: h["lottery"].asString} ${h["extraction"].asString}",
                h["market_label"]?.asString ?: h["market"].asString, pick, h["unit_amount"].asDouble, h["cotation"].asDouble,
                prizes, won, h["unit_amount"].asDouble * h["cotation"].asDouble)
        }
    }
}

private fun line(label: String, market: String, pick: String, amount: Double, multiplier: Double, prizes: List<String>?, won: Boolean, award: Double) =
    mapOf("label" to label, "market" to market, "pick" to pick, "multiplier" to multiplier, "bet_amount" to amount,
        "award_amount" to if (won) award else 0.0, "status" to if (prizes == null) "pending" else if (won) "won" else "lost")

/** A pending bet is settled once every line's draw is out: winner with the sum of its awards, else lose. */
fun StubServer.settle(bet: JsonObject): List<Map<String, Any?>> = betLines(bet).also { lines ->
    if (bet["status"].asString == "pending" && lines.none { it["status"] == "pending" }) {
        bet.addProperty("status", if (lines.any { it["status"] == "won" }) "winner" else "lose")
        bet.addProperty("award_amount", lines.sumOf { it["award_amount"] as Double })
    }
}
