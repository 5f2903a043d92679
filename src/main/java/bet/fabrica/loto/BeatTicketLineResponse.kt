package bet.fabrica.loto

/** Linha do bilhete. */
data class BeatTicketLineResponse(
    val label: String?,
    val market: String?,
    val pick: String?,
    val multiplier: Float?,
    val bet_amount: Float?,
    val award_amount: Float?,
    val status: String?
)
