/*
 * One bet of the slip, sent in JbBetRequest.pule_items and drawn by FbPuleItemComponent; amounts
 * are Float, and bet_date goes through formatDate.
 */
package bet.fabrica.loto

data class JbPuleItem(
    val id: String,
    val bet_date: String,
    val lottery: String,
    val extraction_time: String,
    val lottery_label: String,
    val market_label: String,
    val market: String,
    val hunches: String,
    val cotation: Int,
    val unit_amount: Float,
    val award_amount: Float,
    val bet_amount: Float,
    val awards: String,
    val award_label: String
)
