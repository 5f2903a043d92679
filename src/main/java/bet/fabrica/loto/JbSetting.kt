/*
 * Traditional settings from getJbSetting. Most fields are nullable, so callers must allow for
 * absent values. The bet amount limits are strings, and both gift-number fields are non-null.
 */
package bet.fabrica.loto

data class JbSetting(
    val date_limit: String?,
    val nextday_betting: Int?,
    val request_document_px: Boolean?,
    val min_bet_amount: String?,
    val max_bet_amount: String?,
    val min_qtd_hunches: Int?,
    val max_qtd_hunches: Int?,
    val pay_default: Boolean?,
    val pay_pix: Boolean?,
    val gift_number_enabled: Boolean,
    val min_amount_gift_number: Float
)
