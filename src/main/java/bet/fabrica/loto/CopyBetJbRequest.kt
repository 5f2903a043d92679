/*
 * Carries only the coupon string for a copy-bet request.
 */
package bet.fabrica.loto

data class CopyBetJbRequest(
    val coupon: String
)
