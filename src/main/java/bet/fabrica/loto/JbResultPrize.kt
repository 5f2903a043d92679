/*
 * One prize entry: position, result, group and animal, all kept as strings.
 */
package bet.fabrica.loto

data class JbResultPrize(val position: String, val result: String, val group: String, val animal: String)
