/*
 * A modality reduced to its id and its display name.
 */
package bet.fabrica.loto

data class ModalityItem(
    val id: String,
    val name: String
)
