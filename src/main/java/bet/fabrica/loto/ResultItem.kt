package bet.fabrica.loto

/**
 * A draw result as the printers print it.
 */
data class ResultItem(
    val label: String,
    val modality: String,
    val subtitle: String,
    val items: List<ResultItemDetail>
)
