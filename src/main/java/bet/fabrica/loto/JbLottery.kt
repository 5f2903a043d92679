/*
 * One lottery extraction: its code, time, and the label shown for it.
 */
package bet.fabrica.loto

data class JbLottery(
    val lottery: String,
    val extraction_time: String,
    val label: String
)
