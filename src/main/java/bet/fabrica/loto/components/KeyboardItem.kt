package bet.fabrica.loto.components

/**
 * A key of NumericKeyboardComponent: the digit, or "backspace", "random", "last", "C", "+"; the
 * confirm key is ("check", "confirm").
 */
data class KeyboardItem(
    val id: String,
    val value: String
)
