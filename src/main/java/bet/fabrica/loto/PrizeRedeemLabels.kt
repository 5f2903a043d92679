/*
 * Four text labels for a prize-redemption row.
 */
package bet.fabrica.loto

data class PrizeRedeemLabels(
    val extraction: String,
    val market: String,
    val pick: String,
    val amount: String,
) {
    /**
     * Length of the longest label, so lengths 3, 6, 2 and 4 give 6.
     */
    val size: Int
        get() = maxOf(extraction.length, market.length, pick.length, amount.length)
}
