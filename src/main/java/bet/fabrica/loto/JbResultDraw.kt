/*
 * One draw's lottery, extraction, label and date strings, plus its JbResultPrize items.
 */
package bet.fabrica.loto

data class JbResultDraw(val lottery: String, val extraction: String, val label: String, val date: String, val items: List<JbResultPrize>)
