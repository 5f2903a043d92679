/*
 * A modality from getJbModalities; awards_group is nullable, so callers must allow for it being
 * absent.
 */
package bet.fabrica.loto

data class JbModality(
    val id: String,
    val name: String,
    val multiplier: Int,
    val hunch_size: Int,
    val hunch_length: Int,
    val regex_sample: String,
    val size: String,
    val awards_group: List<JbModalityAward>?
)
