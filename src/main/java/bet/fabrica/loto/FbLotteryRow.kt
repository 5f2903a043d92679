/*
 * Holds one JbLottery with a string key and a favorite flag.
 */
package bet.fabrica.loto

data class FbLotteryRow(val lottery: JbLottery, val key: String, val favorite: Boolean)
