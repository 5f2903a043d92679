package bet.fabrica.loto

/**
 * In FB_ANIMALS, id is "01".."25" and tens are two-digit strings.
 */
data class FbAnimal(
    val id: String,
    val name: String,
    /** As 4 dezenas deste bicho. */
    val tens: List<String>,
)
