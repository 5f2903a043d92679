/*
 * Holds one bet being built: date, extractions, modality, hunches, chosen award, value, mode and
 * pule items; every field has a default, with mode set to divided.
 */
package bet.fabrica.loto

data class FbBetState(
    val bet_date: String = "",
    val extractions: List<JbLottery> = emptyList(),
    val modality: JbModality? = null,
    val hunches: List<String> = emptyList(),
    val selected_award: JbModalityAward? = null,
    val bet_value: Float = 0f,
    val bet_mode: String = FB_BET_MODE_DIVIDED,
    val pule_items: List<JbPuleItem> = emptyList(),
)
