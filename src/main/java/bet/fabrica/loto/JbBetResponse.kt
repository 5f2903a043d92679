/*
 * Content of an accepted JbBetResult: ticket id, payment flag and an optional payment id.
 */
package bet.fabrica.loto

data class JbBetResponse(
    val ticket_id: Int,
    val check_payment: Boolean,
    val payment_id: String?
)
