/*
 * Extension readers that let callers query a possibly null JbSetting, where a null receiver turns
 * both flags off.
 */
package bet.fabrica.loto

fun JbSetting?.requestsDocumentOnPix(): Boolean =
    (this?.request_document_px ?: false) == true

/**
 * Only the exact value 1 enables it.
 */
fun JbSetting?.allowsNextDayBetting(): Boolean =
    this?.nextday_betting == 1

fun JbSetting?.minBetAmount(): Float =
    parseAmount(this?.min_bet_amount).toFloat()

// Falls back to 10000 when no positive maximum is configured.
fun JbSetting?.maxBetAmount(): Float {
    val amount = parseAmount(this?.max_bet_amount).toFloat()
    return if (amount > 0f) amount else 10_000f
}
