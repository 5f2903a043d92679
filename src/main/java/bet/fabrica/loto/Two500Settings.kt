/*
 * Holds a settings record whose only field is an integer id.
 */
package bet.fabrica.loto

data class Two500Settings(
    val id: Int
)
