/*
 * Body of getJbLotteries for one date: its list of JbLottery entries.
 */
package bet.fabrica.loto

data class JbLotteriesResponse(
    val lotteries: List<JbLottery>
)
