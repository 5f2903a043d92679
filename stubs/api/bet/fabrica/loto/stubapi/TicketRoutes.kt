// Stub API server (see StubServer): the seller's tickets (search, cancel) and the prize redeem
// (find a won ticket, pay it), over the bets stored in data["bets"].
package bet.fabrica.loto.stubapi

import com.google.gson.JsonObject

fun StubServer.ticketRoutes() {
    route("POST", "tickets/search") { call ->
        val user = call.user
        val body = call.json
        val coupon = body["coupon"]?.asString?.trim() ?: ""
        ok(bets(call).filter { it["user_id"].asInt == user["id"].asInt }.onEach { settle(it) }.filter {
            it["modality"].asString == betModality(body["modality"].asString) &&
                (body["status"].asString == "all" || it["status"].asString == body["status"].asString) &&
                it["created_at"].asString.startsWith(body["date"].asString) && (coupon.isEmpty() || it["coupon"].asString == coupon)
        }.sortedByDescending { it["created_at"].asString })
    }
    route("POST", "tickets/cancel") { call ->
        call.user
        val id = call.json["id"].asInt
        val bet = bets(call).firstOrNull { it["id"].asInt == id } ?: throw Refused(404, "Bilhete não encontrado")
        val permission = if (bet["modality"].asString == "traditional") "cancel_ticket_jb" else "cancel_ticket_" + bet["modality"].asString
        if (!obj("settings").getAsJsonArray("permissions").any { it.asString == permission }) throw Refused(403, "Cancelamento não permitido")
        if (bet["status"].asString != "pending") throw Refused(422, "Só um bilhete pendente pode ser cancelado")
        bet.addProperty("status", "canceled")
        bet.addProperty("canceled_at", now())
        ok(mapOf("message" to "Bilhete ${bet["coupon"].asString} cancelado"))
    }
    // a ticket by modality and coupon, with each line against its draw
    route("POST", "tickets/beat") { call ->
        call.user
        val body = call.json
        val bet = bets(call).firstOrNull {
            it["modality"].asString == betModality(body["modality"].asString) && it["coupon"].asString == body["coupon"].asString.trim()
        }
        val refusal = when {
            bet == null -> "Bilhete não encontrado para o cupom informado."
            bet["prize_paid"]?.asBoolean == true -> "O prêmio deste bilhete já foi pago."
            bet["status"].asString in listOf("canceled", "refunded") -> "Bilhete cancelado."
            else -> null
        }
        if (bet == null || refusal != null) return@route ok(mapOf("id" to null, "message" to refusal))
        val lines = settle(bet)
        ok(mapOf("id" to bet["id"].asInt, "modality" to body["modality"].asString, "coupon" to bet["coupon"].asString,
            "type" to bet["modality"].asString, "status" to bet["status"].asString, "created_at" to bet["created_at"].asString,
            "client_name" to bet["client_name"]?.asString, "bet_amount" to bet["bet_amount"].asDouble,
            "award_amount" to lines.sumOf { it["award_amount"] as Double }, "won_lines" to lines.count { it["status"] == "won" },
            "total_lines" to lines.size, "lines" to lines, "message" to null))
    }
    // pays a won ticket's prize: the bet is marked prize_paid, by whom and when
    route("POST", "tickets/beat/confirm") { call ->
        val user = call.user
        val body = call.json
        val bet = bets(call).firstOrNull { it["id"].asInt == body["id"].asInt && it["modality"].asString == betModality(body["modality"].asString) }
            ?: throw Refused(404, "Bilhete não encontrado")
        settle(bet)
        if (bet["prize_paid"]?.asBoolean == true) throw Refused(409, "O prêmio deste bilhete já foi pago")
        if (bet["status"].asString != "winner") throw Refused(422, "Bilhete sem prêmio a pagar")
        bet.addProperty("prize_paid", true)
        bet.addProperty("prize_paid_at", now())
        bet.addProperty("prize_paid_by", user["id"].asInt)
        ok(mapOf("message" to "Pagamento do bilhete ${bet["coupon"].asString} confirmado"))
    }
}

/** The bets of the call's operator, but for one not yet paid (PIX). */
fun StubServer.bets(call: Call): List<JsonObject> = list("bets").map { it.asJsonObject }
    .filter { it["operator"].asString == call.operator && it["paid"]?.asBoolean != false }

/** The app names the 2p500 modality "loto". */
private fun betModality(id: String) = if (id == "loto") "2p500" else id
