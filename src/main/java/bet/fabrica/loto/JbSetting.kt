package bet.fabrica.loto

data class JbSetting(
    val date_limit: String?
)
