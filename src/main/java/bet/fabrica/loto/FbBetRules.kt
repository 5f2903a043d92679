package bet.fabrica.loto

/**
 * The only two values used for bet_mode.
 */
const val FB_BET_MODE_DIVIDED = "divided"
const val FB_BET_MODE_MULTIPLIED = "multiplied"

val FB_STEPS = listOf("Loteria", "Modalidade", "Palpites", "Colocação", "Valor", "Pule")

/** Chave de uma loteria favorita: loteria e horario da extracao. */
fun favoriteExtractionKey(lottery: JbLottery): String =
    "${lottery.lottery}|${lottery.extraction_time}"

const val FB_STEP_LOTTERY = "lottery"
const val FB_STEP_MODALITIES = "modalities"
const val FB_STEP_AWARDS = "awards"

/** Refs fixadas no topo da lista de colocacoes. */
val FB_PINNED_AWARD_REFS = listOf("1", "1-2-3-4-5", "1-2-3-4-5-6-7-8-9-10")

/**
 * Pinned awards follow FB_PINNED_AWARD_REFS order, and absent refs are skipped. The rest keep
 * input order.
 */
fun fbSortAwards(awards: List<JbModalityAward>): List<JbModalityAward> {
    val pinned = FB_PINNED_AWARD_REFS.mapNotNull { ref -> awards.find { it.ref == ref } }
    return pinned + awards.filterNot { it.ref in FB_PINNED_AWARD_REFS }
}

/**
 * Rotulo compacto da colocacao: "X/X" vira apenas "X".
 */
fun fbAwardShort(award: JbModalityAward): String {
    // "1/1" becomes "1"; "1/5" is kept whole.
    val parts = award.label.split("/")
    return if (parts.size == 2 && parts[0] == parts[1]) parts[0] else award.label
}

/**
 * Empacota uma combinacao de premiacoes como uma unica colocacao. O ref
 * `combo:` a distingue de uma colocacao isolada.
 */
fun fbBuildCombinedAward(awards: List<JbModalityAward>): JbModalityAward {
    // Sorts by weight, then by the first number of the ref. A non-numeric ref counts as 0.
    val sorted = awards.sortedWith(compareBy({ it.weight }, { it.ref.split("-").first().toIntOrNull() ?: 0 }))
    val ref = "combo:" + sorted.joinToString("+") { it.ref }
    val label = sorted.joinToString(" e ") { fbAwardShort(it) }
    // Multiplier and weight come from the first sorted part. An empty list gives 1 and ref
    // "combo:".
    return JbModalityAward(
        label = label,
        multiplier = sorted.firstOrNull()?.multiplier ?: 1,
        ref = ref,
        weight = sorted.firstOrNull()?.weight ?: 1,
        combined = sorted,
    )
}

/** As premiacoes que uma colocacao aposta: suas partes, se combinada, senao a propria. */
fun fbAwardParts(award: JbModalityAward?): List<JbModalityAward> {
    if (award == null) return emptyList()
    return award.combined ?: listOf(award)
}

/**
 * Higieniza a digitacao do valor da aposta: so digitos e um separador
 * decimal apos o primeiro digito, no maximo 2 casas decimais e 12 caracteres.
 */
fun fbSanitizeAmountInput(typed: String): String {
    val sb = StringBuilder()
    var separator = false
    var decimals = 0
    for (c in typed) {
        when {
            c.isDigit() -> {
                if (separator) {
                    // Extra decimals are dropped: "12,345" becomes "12,34".
                    if (decimals >= 2) continue
                    decimals++
                }
                sb.append(c)
            }

            (c == ',' || c == '.') && !separator && sb.isNotEmpty() -> {
                sb.append(c)
                separator = true
            }
        }
    }
    // Truncation counts the separator too.
    return sb.toString().take(12)
}

/**
 * An empty list totals 0.
 */
fun fbPuleTotal(items: List<JbPuleItem>): Float =
    items.fold(0f) { acc, item -> acc + item.bet_amount }

/** Unidades da aposta: palpites vezes o peso da colocacao. */
fun fbUnits(hunches: List<String>, award: JbModalityAward?): Int =
    hunches.size * (award?.weight ?: 1)
