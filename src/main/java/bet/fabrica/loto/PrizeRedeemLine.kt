/*
 * One prize-redemption row: extraction, market and pick as text, with a numeric amount.
 */
package bet.fabrica.loto

data class PrizeRedeemLine(
    val extraction: String,
    val market: String,
    val pick: String,
    val amount: Float,
)
