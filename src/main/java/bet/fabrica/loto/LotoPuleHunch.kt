package bet.fabrica.loto

data class LotoPuleHunch(
    val id: String
)
