/*
 * A refused loto bet: the overall message and per-pule errors, both nullable.
 */
package bet.fabrica.loto

data class RegisterLotoBetError(
    val has_pule_error: Boolean,
    val error: String?,
    val pule_errors: List<LotoPuleErrorItem>?
)
