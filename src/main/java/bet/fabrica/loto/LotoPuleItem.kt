/*
 * A pule item reduced to nothing but its string id.
 */
package bet.fabrica.loto

data class LotoPuleItem(
    val id: String
)
