/*
 * Holds a single nullable error string.
 */
package bet.fabrica.loto

data class DefaultError(
    val error: String?
)
