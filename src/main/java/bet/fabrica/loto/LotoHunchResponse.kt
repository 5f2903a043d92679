/*
 * The hunch returned for a contest; it is null when none comes back.
 */
package bet.fabrica.loto

data class LotoHunchResponse(
    val hunch: String?
)
