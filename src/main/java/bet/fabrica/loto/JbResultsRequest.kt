/*
 * Bundles one date string with a list of JbResultExtractionQuery pairs.
 */
package bet.fabrica.loto

data class JbResultsRequest(val date: String, val extractions: List<JbResultExtractionQuery>)
