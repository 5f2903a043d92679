/*
 * A modality id with the hunches played under it, kept as strings.
 */
package bet.fabrica.loto

data class JbPreviousGame(
    val modalityId: String,
    val hunches: List<String>
)
