// Stub API server (see StubServer): the seller's cashier, the cashier report for a period and the
// sales report, all computed from the bets in data["bets"] and the releases in data["releases"].
package bet.fabrica.loto.stubapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's module -> the modality its bets carry. */
private val MODULES = mapOf("loto" to "2p500", "traditional" to "traditional")
private val LABELS = mapOf("loto" to "Loteria", "traditional" to "Tradicional")

/** The sums of a module's bets and releases. */
private class CashierBalance(bets: List<JsonObject>, moves: List<JsonObject>) {
    private val sold = bets.filter { it["status"].asString !in listOf("canceled", "refunded") }
    val entries = sold.sumOf { it["bet_amount"].asDouble }
    val opened = bets.filter { it["status"].asString == "pending" }.sumOf { it["bet_amount"].asDouble }
    val outputs = bets.filter { it["status"].asString == "winner" }.sumOf { it["award_amount"].asDouble }
    val commission = sold.sumOf { it["commission"].asDouble }
    val releases = moves.sumOf { it["amount"].asDouble }
    val total = entries - outputs - commission + releases
}

/** "yyyy-MM-dd" as "dd/MM/yyyy". */
private fun display(day: String) = day.split("-").reversed().joinToString("/")

fun StubServer.cashierRoutes() {
    /**
     * The caller's bets (or releases) of a module, from..to by created_at's day, both included, but
     * for a bet not yet paid (PIX); each bet is settled against its draws first, so its status and
     * award are current.
     */
    fun mine(name: String, user: JsonObject, module: String, from: String = "", to: String = "\uFFFF") =
        (data.getAsJsonArray(name) ?: JsonArray()).map { it.asJsonObject }.filter {
            it["user_id"].asInt == user["id"].asInt && it["operator"].asString == user["operator"].asString &&
                it["modality"].asString == MODULES[module] && it["paid"]?.asBoolean != false &&
                it["created_at"].asString.take(10) in from..to
        }.onEach { if (name == "bets") settle(it) }

    /** The module and period a report asks for, checked. */
    fun period(call: Call): Triple<String, String, String> {
        val body = call.json
        val module = body["option"]?.asString ?: ""
        val from = body["from"]?.asString ?: ""
        val to = body["to"]?.asString ?: ""
        if (module !in MODULES) throw Refused(422, "Módulo inválido")
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(from) || !Regex("\\d{4}-\\d{2}-\\d{2}").matches(to)) {
            throw Refused(422, "Data inválida")
        }
        if (from > to) throw Refused(422, "A data inicial não pode ser maior que a final")
        return Triple(module, from, to)
    }

    route("GET", "cashier") { call ->
        val user = call.user
        val cashier = mutableMapOf<String, Any>("username" to user["username"].asString)
        MODULES.keys.forEach { module ->
            val balance = CashierBalance(mine("bets", user, module), mine("releases", user, module))
            cashier["${module}_entries"] = money(balance.entries)
            cashier["${module}_opened_entries"] = money(balance.opened)
            cashier["${module}_outputs"] = money(balance.outputs)
            cashier["${module}_commission"] = money(balance.commission)
            cashier["${module}_releases"] = money(balance.releases)
            cashier["${module}_total"] = money(balance.total)
        }
        ok(cashier)
    }

    route("POST", "cashier/report") { call ->
        val user = call.user
        val (module, from, to) = period(call)
        val balance = CashierBalance(mine("bets", user, module, from, to), mine("releases", user, module, from, to))
        ok(mapOf(
            "option" to LABELS[module], "username" to user["username"].asString,
            "from_display" to display(from), "to_display" to display(to),
            "entries" to money(balance.entries), "outputs" to money(balance.outputs),
            "comission" to money(balance.commission), "release" to money(balance.releases),
            "total" to money(balance.total)
        ))
    }

    // one row a day with sales, and the period's total
    route("POST", "reports/sales") { call ->
        val user = call.user
        val (module, from, to) = period(call)
        val bets = mine("bets", user, module, from, to)
        val rows = bets.groupBy { it["created_at"].asString.take(10) }.toSortedMap().map { (day, dayBets) ->
            val balance = CashierBalance(dayBets, emptyList())
            mapOf("label" to display(day), "entries" to money(balance.entries),
                "comission" to money(balance.commission), "outputs" to money(balance.outputs))
        }
        val total = CashierBalance(bets, emptyList())
        ok(mapOf(
            "option" to LABELS[module], "username" to user["username"].asString,
            "from_display" to display(from), "to_display" to display(to),
            "human_generated_at" to SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR")).format(Date()),
            "data" to rows,
            "total" to mapOf("entries" to money(total.entries), "outputs" to money(total.outputs),
                "commission" to money(total.commission))
        ))
    }
}
