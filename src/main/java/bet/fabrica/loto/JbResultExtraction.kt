/*
 * One extraction's label, lottery, extraction and datetime strings, plus a finished flag.
 */
package bet.fabrica.loto

data class JbResultExtraction(val label: String, val lottery: String, val extraction: String, val datetime: String, val finished: Boolean)
