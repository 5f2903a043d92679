package bet.fabrica.loto

/** Resposta da confirmação do bilhete. */
data class BeatTicketConfirmResponse(
    val message: String?
)
