/*
 * Groups four current balances, each a Double, into one value.
 */
package bet.fabrica.loto

data class CurrentBalances(
    val current_balance_simple: Double,
    val current_balance_multiple: Double,
    val current_balance_jb: Double,
    val current_balance_loto: Double
)
