package bet.fabrica.loto

/**
 * One line of a JbTicket: the numbers played in one market, at one lottery's extraction.
 */
data class JbTicketHunch(
    val lottery: String,
    val date: String,
    val extraction: String,
    val market: String,
    val awards: String,
    val unit_amount: String,
    val bet_amount: String,
    val hunches: List<String>
)
