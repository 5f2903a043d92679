/*
 * The body jbRegisterBet sends: client, slip items, gift number and payment choice.
 */
package bet.fabrica.loto

data class JbBetRequest(
    val client_name: String,
    val pule_items: List<JbPuleItem>,
    val gift_number: String,
    val check_payment: Boolean,
    val document: String?
)
