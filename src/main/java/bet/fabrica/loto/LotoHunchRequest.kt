/*
 * A request for a hunch on one contest, given by its number.
 */
package bet.fabrica.loto

data class LotoHunchRequest(
    val contest: Int
)
