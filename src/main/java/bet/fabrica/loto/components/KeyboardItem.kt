package bet.fabrica.loto.components

data class KeyboardItem(
    val id: String,
    val value: String
)
