/*
 * Pairs one date string with the list of JbResultGroup entries.
 */
package bet.fabrica.loto

data class JbAllExtractionsResponse(val date: String, val groups: List<JbResultGroup>)
