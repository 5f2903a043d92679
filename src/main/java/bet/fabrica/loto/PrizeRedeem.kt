/*
 * Looks up a winning ticket by coupon and turns it into a PrizeRedeem that holds only its won
 * lines. A second call then confirms the payout using the id that the lookup returned. Both
 * suspend functions switch to Dispatchers.IO and catch exceptions. Every failure comes back inside
 * the result object as a Portuguese error text, with the data field null. The label and timestamp
 * helpers supply the text used when the redeem is printed.
 */
package bet.fabrica.loto

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Built only by searchPrizeRedeem here, which always sets paid and printed to false.
 */
data class PrizeRedeem(
    val id: Int,
    val modality: String,
    val coupon: String,
    val seller_name: String,
    val client_name: String,
    val created_date: String,
    val created_time: String,
    val lines: List<PrizeRedeemLine>,
    val total: Float,
    val paid: Boolean,
    val printed: Boolean
)

/**
 * Detects an error code of the form "erro: APP" plus digits, ignoring case, inside an otherwise
 * successful confirmation body.
 */
private val API_ERROR_PATTERN = Regex("erro:\\s*APP\\d+", RegexOption.IGNORE_CASE)

/**
 * Any modality not listed falls back to the generic EVENTO/MERCADO/PALPITE/PREMIO set.
 */
fun prizeRedeemLabels(modality: String) = when (modality) {
    "traditional" -> PrizeRedeemLabels("EXTRACAO", "MERCADO", "PALPITE", "PREMIO")
    "raffle" -> PrizeRedeemLabels("RIFA", "TIPO", "NUMERO", "PREMIO")
    "accumulation" -> PrizeRedeemLabels("ACUMULADA", "MERCADO", "SELECAO", "PREMIO")
    "bet" -> PrizeRedeemLabels("EVENTO", "MERCADO", "SELECAO", "PREMIO")
    "loto" -> PrizeRedeemLabels("CONCURSO", "MODALIDADE", "DEZENAS", "PREMIO")
    else -> PrizeRedeemLabels("EVENTO", "MERCADO", "PALPITE", "PREMIO")
}

/**
 * Pads with dots up to size, then appends ": ", so ("ID", 5) gives "ID...: "; longer labels are
 * not cut.
 */
fun prizeRedeemLabel(label: String, size: Int) =
    "${label.padEnd(size, '.')}: "

/**
 * Uses the device's current local time and default locale.
 */
fun prizeRedeemPrintedAt(): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        .format(Calendar.getInstance().time)

// Splits "yyyy-MM-dd time" into a "dd/MM/yyyy" date and the time part.
private fun splitCreatedAt(value: String?): Pair<String, String> {
    // Splitting on single spaces means repeated spaces yield empty parts, so the time can come
    // back empty; null or blank input gives two empty strings.
    val parts = (value ?: "").trim().split(" ")
    var date = parts.getOrNull(0) ?: ""
    val dateParts = date.split("-")
    // A first part without exactly three dash-separated pieces is returned unchanged.
    if (dateParts.size == 3) {
        date = "${dateParts[2]}/${dateParts[1]}/${dateParts[0]}"
    }
    return Pair(date, parts.getOrNull(1) ?: "")
}

suspend fun searchPrizeRedeem(
    token: String,
    operator: String,
    modality: String,
    coupon: String,
    seller: String,
): PrizeRedeemResult = withContext(Dispatchers.IO) {
    try {
        val response = RetrofitClient.apiService.getBeatTicket(
            token,
            operator,
            BeatTicketRequest(modality, coupon.trim()),
        )
        if (!response.isSuccessful) {
            // Non-2xx responses include the HTTP status code in the message.
            return@withContext PrizeRedeemResult(null, "Não foi possível consultar o bilhete (erro ${response.code()}).")
        }
        val body = response.body() ?: return@withContext PrizeRedeemResult(null, "Não foi possível consultar o bilhete.")
        // A body without an id counts as not found; the server's message is shown when it is not
        // blank.
        if (body.id == null) {
            return@withContext PrizeRedeemResult(
                null,
                body.message?.takeIf { it.isNotBlank() } ?: "Bilhete batido não encontrado para o cupom informado.",
            )
        }
        // Only lines with status "won" survive; missing fields default to an empty string or 0.
        val lines = (body.lines ?: emptyList())
            .filter { it.status == "won" }
            .map {
                PrizeRedeemLine(
                    extraction = it.label ?: "",
                    market = it.market ?: "",
                    pick = it.pick ?: "",
                    amount = it.award_amount ?: 0f,
                )
            }
        // A ticket that was found but has no won lines is reported as an error rather than an
        // empty redeem.
        if (lines.isEmpty()) {
            return@withContext PrizeRedeemResult(null, "Esse bilhete não tem linhas premiadas para pagar.")
        }
        val (createdAt, createdTime) = splitCreatedAt(body.created_at)
        val redeem = PrizeRedeem(
            id = body.id,
            modality = body.modality?.takeIf { it.isNotBlank() } ?: modality,
            coupon = body.coupon?.takeIf { it.isNotBlank() } ?: coupon.trim(),
            seller_name = seller,
            client_name = body.client_name?.takeIf { it.isNotBlank() } ?: "NAO INFORMADO",
            created_date = createdAt,
            created_time = createdTime,
            lines = lines,
            total = body.award_amount ?: lines.sumOf { it.amount.toDouble() }.toFloat(),
            paid = false,
            printed = false,
        )
        PrizeRedeemResult(redeem, null)
    } catch (e: Exception) {
        // Any exception, including parsing errors, is logged and reported with the same
        // no-connection message.
        Log.d("PrizeRedeem", e.message.toString())
        PrizeRedeemResult(null, "Sem conexão com o servidor. Verifique a internet e tente novamente.")
    }
}

suspend fun confirmPrizeRedeem(
    token: String,
    operator: String,
    modality: String,
    id: Int,
): PrizeRedeemConfirmResult = withContext(Dispatchers.IO) {
    try {
        val response = RetrofitClient.apiService.confirmBeatTicket(
            token,
            operator,
            BeatTicketConfirmRequest(modality, id),
        )
        if (!response.isSuccessful) {
            return@withContext PrizeRedeemConfirmResult(null, "Não foi possível confirmar o pagamento (erro ${response.code()}).")
        }
        // An HTTP success can still fail: a missing or blank message is treated as an error.
        val message = response.body()?.message.orEmpty()
        if (message.isBlank()) {
            return@withContext PrizeRedeemConfirmResult(null, "Não foi possível confirmar o pagamento.")
        }
        // A message carrying an APP error code is passed back verbatim as the error.
        if (API_ERROR_PATTERN.containsMatchIn(message)) {
            return@withContext PrizeRedeemConfirmResult(null, message)
        }
        PrizeRedeemConfirmResult(message, null)
    } catch (e: Exception) {
        Log.d("PrizeRedeemConfirm", e.message.toString())
        PrizeRedeemConfirmResult(null, "Sem conexão com o servidor. Verifique a internet e tente novamente.")
    }
}
