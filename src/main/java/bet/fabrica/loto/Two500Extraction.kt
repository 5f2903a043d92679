package bet.fabrica.loto

data class Two500Extraction(
    val id: Int
)
