package bet.fabrica.loto

/** Corpo da confirmação do bilhete. */
data class BeatTicketConfirmRequest(
    val modality: String,
    val id: Int
)
