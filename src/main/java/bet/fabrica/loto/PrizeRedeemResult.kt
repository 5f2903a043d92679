/*
 * Pairs a nullable PrizeRedeem with a nullable error message.
 */
package bet.fabrica.loto

data class PrizeRedeemResult(
    val redeem: PrizeRedeem?,
    val error: String?,
)
