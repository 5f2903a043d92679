package bet.fabrica.loto

/** Resposta da consulta de bilhete. */
data class BeatTicketResponse(
    val id: Int?,
    val modality: String?,
    val coupon: String?,
    val type: String?,
    val status: String?,
    val created_at: String?,
    val client_name: String?,
    val bet_amount: Float?,
    val award_amount: Float?,
    val won_lines: Int?,
    val total_lines: Int?,
    val lines: List<BeatTicketLineResponse>?,
    val message: String?
)
