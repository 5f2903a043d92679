/*
 * Pairs a bet amount, kept as typed text, with an award and a mode.
 */
package bet.fabrica.loto

data class FbAmountEntry(
    val award: JbModalityAward,
    val amount: String,
    val mode: String,
)
