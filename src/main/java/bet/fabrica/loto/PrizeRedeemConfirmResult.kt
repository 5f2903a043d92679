/*
 * Result of confirmPrizeRedeem: message on success, error otherwise, the other left null.
 */
package bet.fabrica.loto

data class PrizeRedeemConfirmResult(
    val message: String?,
    val error: String?
)
