// Stub API server (see StubServer): the traditional (jb) bet. Settings, lotteries and extractions
// by date, modalities with their awards, registering a bet (kept in data["bets"] with modality
// "traditional"), the ticket, the hunches of a coupon to bet again, and PIX payments. PIX is a
// payment service and can't be had: its stand-in answers unpaid, and only a test's own call to
// payPix marks a payment paid.
package bet.fabrica.loto.stubapi

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

fun StubServer.jbRoutes() {
    route("GET", "jb/settings") { call ->
        call.user
        ok(obj("jb_settings"))
    }
    route("GET", "jb/lotteries") { call ->
        call.user
        ok(mapOf("lotteries" to jbExtractions(jbBetDate(call.query["date"]))))
    }
    route("GET", "jb/modalities") { call ->
        call.user
        ok(list("jb_modalities"))
    }
    route("POST", "jb/bets") { call -> jbRegisterBet(call) }
    route("GET", "jb/tickets/{id}") { call ->
        val bet = jbBet(call) { it["id"].asString == call.params["id"] }
        ok(JsonObject().apply {
            listOf("id", "coupon", "status", "created_at", "seller_name", "client_name", "gift_number").forEach { add(it, bet[it]) }
            addProperty("bet_amount", money(bet["bet_amount"].asDouble))
            add("hunches", JsonArray().apply {
                bet.getAsJsonArray("hunches").map { it.asJsonObject }.forEach { line ->
                    add(JsonObject().apply {
                        add("hunches", line["hunches"])
                        add("lottery", line["lottery_label"])
                        add("date", line["date"])
                        add("extraction", line["extraction"])
                        add("market", line["market_label"])
                        add("awards", line["award_label"])
                        addProperty("unit_amount", money(line["unit_amount"].asDouble))
                        addProperty("bet_amount", money(line["bet_amount"].asDouble))
                    })
                }
            })
        })
    }
    route("POST", "jb/copy-bet") { call ->
        val coupon = call.json["coupon"]?.asString ?: ""
        val bet = jbBet(call) { it["coupon"].asString.equals(coupon, ignoreCase = true) }
        ok(mapOf("error" to null, "hunches" to bet.getAsJsonArray("hunches").map { it.asJsonObject }.map { line ->
            val cotation = line["cotation"].asInt
            mapOf(
                "market" to line["market"].asString, "market_label" to line["market_label"].asString,
                "awards" to line["awards"].asString, "award_label" to line["award_label"].asString,
                "hunches" to line.getAsJsonArray("hunches").joinToString("-") { it.asString },
                "cotation" to cotation, "bet_amount" to money(line["bet_amount"].asDouble),
                "unit_amount" to money(line["unit_amount"].asDouble), "award_amount" to money(line["unit_amount"].asDouble * cotation)
            )
        }))
    }
    route("GET", "payments/{id}") { call ->
        call.user
        val payment = list("payments").map { it.asJsonObject }.firstOrNull { it["id"].asString == call.params["id"] }
            ?: throw Refused(404, "Pagamento não encontrado")
        ok(payment)
    }
}

/** What a test does in the payer's place: the PIX is paid, and so is its bet. */
fun StubServer.payPix(id: String) = synchronized(this) {
    val payment = list("payments").map { it.asJsonObject }.first { it["id"].asString == id }
    payment.addProperty("paid", true)
    list("bets").map { it.asJsonObject }.first { it["id"].asInt == payment["bet_id"].asInt }.addProperty("paid", true)
}

private fun StubServer.jbModality(id: String): JsonObject? =
    list("jb_modalities").map { it.asJsonObject }.firstOrNull { it["id"].asString == id }


/** A traditional bet of the caller's operator, or a 404. */
private fun StubServer.jbBet(call: Call, match: (JsonObject) -> Boolean): JsonObject {
    call.user
    return list("bets").map { it.asJsonObject }.firstOrNull {
        it["modality"].asString == "traditional" && it["operator"].asString == call.operator && match(it)
    } ?: throw Refused(404, "Bilhete não encontrado")
}

/** A date one may bet on: today, or a later day up to date_limit when next-day betting is on. */
private fun StubServer.jbBetDate(text: String?): LocalDate {
    val date = try { LocalDate.parse(text) } catch (e: Exception) { throw Refused(422, "Data inválida") }
    val settings = obj("jb_settings")
    val limit = settings["date_limit"]?.takeIf { !it.isJsonNull }?.asString ?: ""
    if (date < LocalDate.now()) throw Refused(422, "Data já encerrada")
    if (date > LocalDate.now() && settings["nextday_betting"].asInt != 1) throw Refused(422, "Apostas só para hoje")
    if (limit.isNotEmpty() && date > LocalDate.parse(limit)) throw Refused(422, "Data após o limite de apostas")
    return date
}

/**
 * The extractions drawn on that day: one row a lottery and time, with the extraction's name ("14h"),
 * which a bet's line keeps as the draw it plays.
 */
private fun StubServer.jbExtractions(date: LocalDate): List<Map<String, String>> =
    list("jb_lotteries").map { it.asJsonObject }
        .filter { lottery -> lottery.getAsJsonArray("weekdays").any { it.asInt == date.dayOfWeek.value } }
        .flatMap { lottery ->
            lottery.getAsJsonArray("extractions").map { it.asJsonObject }.map {
                mapOf("lottery" to lottery["lottery"].asString, "extraction_time" to it["time"].asString,
                    "extraction" to it["extraction"].asString, "label" to lottery["label"].asString)
            }
        }

private fun StubServer.jbRegisterBet(call: Call): Reply {
    val user = call.user
    val body = call.json
    val settings = obj("jb_settings")
    val items = body.getAsJsonArray("pule_items")?.map { it.asJsonObject } ?: emptyList()
    val checkPayment = body["check_payment"]?.asBoolean ?: false
    val document = body["document"]?.takeIf { !it.isJsonNull }?.asString ?: ""
    val gift = (body["gift_number"]?.takeIf { !it.isJsonNull }?.asString ?: "").takeIf { settings["gift_number_enabled"].asBoolean } ?: ""
    fun refused(error: String, puleErrors: List<Map<String, String>> = emptyList()) =
        Reply(422, mapOf("status" to false, "error" to error, "pule_errors" to puleErrors, "content" to null))

    if (items.isEmpty()) return refused("Nenhuma aposta na pule")
    if (checkPayment && !settings["pay_pix"].asBoolean) return refused("PIX não habilitado para o ponto")
    if (!checkPayment && !settings["pay_default"].asBoolean) return refused("Pagamento no ponto não habilitado")
    if (checkPayment && settings["request_document_px"].asBoolean && !Regex("\\d{11}").matches(document)) {
        return refused("Informe o CPF do apostador")
    }
    if (gift.isNotEmpty() && !Regex("\\d{4}").matches(gift)) return refused("Milhar brinde inválida")

    val min = settings["min_bet_amount"].asString.toDouble()
    val max = settings["max_bet_amount"].asString.toDouble()
    val lines = JsonArray()
    val errors = mutableListOf<Map<String, String>>()
    items.forEachIndexed { index, item ->
        val id = item["id"].asString
        val modality = jbModality(item["market"].asString)
        val hunches = item["hunches"].asString.split("-")
        val amount = item["bet_amount"].asDouble
        var extraction: Map<String, String>? = null
        val error = try {
            val date = jbBetDate(item["bet_date"].asString)
            val pattern = Regex(modality?.get("regex_sample")?.asString?.replace("#", "\\d")?.replace(".", "x") ?: "")
            extraction = jbExtractions(date).firstOrNull {
                it["lottery"] == item["lottery"].asString && it["extraction_time"] == item["extraction_time"].asString
            }
            when {
                extraction == null -> "Extração indisponível nesta data"
                modality == null -> "Modalidade inválida"
                modality.getAsJsonArray("awards_group").none { it.asJsonObject["ref"].asString == item["awards"].asString } -> "Colocação inválida"
                hunches.any { !pattern.matches(it) } -> "Palpite inválido para ${modality["name"].asString}"
                amount < min -> "Valor mínimo de R$ ${money(min).replace('.', ',')}"
                amount > max -> "Valor máximo de R$ ${money(max).replace('.', ',')}"
                else -> null
            }
        } catch (e: Refused) {
            e.message
        }
        if (error != null) {
            errors.add(mapOf("pule" to id, "error" to error))
            return@forEachIndexed
        }
        val cotation = modality!!["multiplier"].asInt
        val unit = item["unit_amount"].asDouble
        lines.add(JsonObject().apply {
            addProperty("id", index + 1)
            addProperty("lottery", item["lottery"].asString)
            addProperty("lottery_label", item["lottery_label"].asString)
            addProperty("date", item["bet_date"].asString)
            addProperty("extraction", extraction!!["extraction"])
            addProperty("extraction_time", item["extraction_time"].asString)
            addProperty("market", modality["id"].asString)
            addProperty("market_label", modality["name"].asString)
            addProperty("awards", item["awards"].asString)
            addProperty("award_label", item["award_label"].asString)
            add("hunches", JsonArray().apply { hunches.forEach { add(it) } })
            addProperty("cotation", cotation)
            addProperty("size", modality["size"].asString)
            addProperty("unit_amount", unit)
            addProperty("award_amount", unit * cotation)
            addProperty("bet_amount", amount)
            addProperty("status", "pending")
        })
    }
    if (errors.isNotEmpty()) return refused("Verifique as apostas destacadas", errors)

    val total = lines.sumOf { it.asJsonObject["bet_amount"].asDouble }
    val id = nextId("bets")
    val bet = JsonObject().apply {
        addProperty("id", id)
        addProperty("coupon", "JB%06d".format(id))
        addProperty("modality", "traditional")
        addProperty("status", "pending")
        addProperty("operator", call.operator)
        addProperty("user_id", user["id"].asInt)
        addProperty("seller_name", user["name"].asString)
        addProperty("client_name", body["client_name"]?.asString?.ifBlank { null } ?: "Todos")
        addProperty("created_at", now())
        addProperty("bet_amount", total)
        addProperty("commission", total * settings["commission"].asDouble / 100)
        addProperty("award_amount", 0.0)
        addProperty("gift_number", gift.ifEmpty { null })
        addProperty("document", document.ifEmpty { null })
        addProperty("paid", !checkPayment)
        add("hunches", lines)
    }
    var paymentId: String? = null
    if (checkPayment) {
        paymentId = "pix-${list("payments").size() + 1}"
        list("payments").add(JsonObject().apply {
            addProperty("id", paymentId)
            addProperty("bet_id", id)
            addProperty("amount", money(total))
            addProperty("qrcode", "pix:$paymentId:${call.operator}:${money(total)}")
            addProperty("paid", false)
        })
        bet.addProperty("payment_id", paymentId)
    }
    list("bets").add(bet)
    return ok(mapOf("status" to true, "error" to "", "pule_errors" to emptyList<Any>(),
        "content" to mapOf("ticket_id" to id, "check_payment" to checkPayment, "payment_id" to paymentId)))
}
