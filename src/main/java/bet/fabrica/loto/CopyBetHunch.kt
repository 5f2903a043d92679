/*
 * Holds one hunch line of a copied bet: market and award with labels, hunches, an integer cotation
 * and three amounts.
 */
package bet.fabrica.loto

data class CopyBetHunch(
    val market: String,
    val market_label: String,
    val awards: String,
    val award_label: String,
    val hunches: String,
    val cotation: Int,
    val bet_amount: String,
    val unit_amount: String,
    val award_amount: String
)
