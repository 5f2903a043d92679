package bet.fabrica.loto

/**
 * One hunch of a LotoTicket. A black/red hunch holds the black dozen then the red one.
 */
data class LotoTicketHunch(
    val loto_id: String,
    val contest: String,
    val contest_datetime: String,
    val use_black_red: Boolean,
    val selections: List<String>,
    val bet_amount: String
)
