/*
 * A plain pair of an id and the label shown for it.
 */
package bet.fabrica.loto

data class KeyValueItem(
    val id: String,
    val label: String
)
