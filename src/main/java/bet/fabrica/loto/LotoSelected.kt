/*
 * Wraps a single integer id as its only field.
 */
package bet.fabrica.loto

data class LotoSelected(
    val id: Int
)
