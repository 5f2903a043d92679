/*
 * Pairs a quantity with its price, both as a number and as display text.
 */
package bet.fabrica.loto

data class Two500Promotion(
    val quantity: Int,
    val price_amount: Float,
    val price_display: String
)
