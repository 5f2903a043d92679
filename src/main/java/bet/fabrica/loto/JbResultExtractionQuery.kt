/*
 * One lottery and extraction pair; JbResultsRequest carries a list of these.
 */
package bet.fabrica.loto

data class JbResultExtractionQuery(val lottery: String, val extraction: String)
