/*
 * One loto hunch of a slip: modality, contest, mode, amounts and the selected numbers.
 */
package bet.fabrica.loto

data class LotoPuleHunch(
    val id: String,
    val modality: String,
    val contest: String,
    val mode: String,
    val contest_date: String,
    val bet_amount: Float,
    val award_amount: Float,
    val selections: List<String>
)
