package bet.fabrica.loto

/** Resultado da busca de hunches copybet: lista + mensagem de erro. */
data class CopyBetSearchResult(val hunches: List<CopyBetHunch>, val error: String?)
