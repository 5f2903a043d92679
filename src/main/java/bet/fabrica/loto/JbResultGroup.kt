/*
 * Lists JbResultExtraction entries under an id and label; JbAllExtractionsResponse holds these
 * groups.
 */
package bet.fabrica.loto

data class JbResultGroup(val id: String, val label: String, val extractions: List<JbResultExtraction>)
