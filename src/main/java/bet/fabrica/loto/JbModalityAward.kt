/*
 * An award option of a modality; combined nests further awards and defaults to null.
 */
package bet.fabrica.loto

data class JbModalityAward(
    val label: String,
    val multiplier: Int,
    val ref: String,
    val weight: Int,
    val combined: List<JbModalityAward>? = null
)
