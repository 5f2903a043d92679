package bet.fabrica.loto

data class JbPuleItem(
    val id: String
)
