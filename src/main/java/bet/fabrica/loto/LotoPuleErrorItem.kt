/*
 * An error for the pule named in pule; the message may be null.
 */
package bet.fabrica.loto

data class LotoPuleErrorItem(
    val pule: String,
    val error: String?
)
