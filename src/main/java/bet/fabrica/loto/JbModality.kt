package bet.fabrica.loto

data class JbModality(
    val id: String,
    val name: String
)
