/*
 * A loto slip: the client's name and each hunch to register.
 */
package bet.fabrica.loto

data class LotoBetRequest(
    val client_name: String,
    val bets: List<LotoPuleHunch>
)
