/*
 * A promotion option with an integer quantity, a price kept as text, and a selected flag.
 */
package bet.fabrica.loto

data class PromoSelection(
    val quantity: Int,
    val price: String,
    val selected: Boolean,
)
