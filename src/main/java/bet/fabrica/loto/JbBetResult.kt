package bet.fabrica.loto

/** What jbRegisterBet hands to the slip: the bet, or the server's message and per-item errors. */
data class JbBetResult(
    val status: Boolean,
    val error: String,
    val pule_errors: List<LotoPuleErrorItem>,
    val content: JbBetResponse?
)
