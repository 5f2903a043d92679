/*
 * Body of getRegulation: the whole regulation as a single text.
 */
package bet.fabrica.loto

data class RegulationResponse(
    val regulation: String
)
