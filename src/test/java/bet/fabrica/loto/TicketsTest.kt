/*
 * Holds addBet and two seeded bets for ticket tests, then tests the tickets list. With a pending
 * traditional bet and a winning 2p500 bet seeded, it opens a ticket from the list and comes back.
 * It then switches the filter to Tradicional and cancels the pending bet, which the server must
 * store as canceled.
 */
package bet.fabrica.loto

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** Stores a bet made today, as a sale stores it in data["bets"], and the result of contest 1. */
fun AppTest.addBet(json: String) {
    // TODAY becomes today's ISO date, so created_at and the draw dates fall on the day the test
    // runs, as does the result's days_ago 0; each call adds that result again.
    server.list("bets").add(JsonParser.parseString(json.replace("TODAY", LocalDate.now().toString())))
    server.list("results").add(JsonParser.parseString(
        """{"days_ago": 0, "lottery": "2p500", "extraction": "1", "prizes": ["3457", "8812", "0964", "2271", "6630"]}"""))
}

/** A traditional bet on today's PTV 16h, which has no result yet. */
const val PENDING_BET = """{"id": 1, "coupon": "JB1001", "modality": "traditional", "status": "pending", "operator": "100",
 "user_id": 1, "seller_name": "João Vendedor", "client_name": "Ana", "created_at": "TODAY 10:00:00", "bet_amount": 2.0,
 "commission": 0.2, "award_amount": 0, "hunches": [{"lottery": "PTV", "lottery_label": "PTV RIO", "date": "TODAY",
 "extraction": "16h", "market": "milhar", "market_label": "MILHAR", "awards": "1-2-3-4-5", "award_label": "1/5",
 "hunches": ["1234"], "cotation": 4000, "unit_amount": 0.4, "bet_amount": 2.0}]}"""

/** A 2p500 bet on today's contest 1, whose numbers 3457 and 8812 end in its selections. */
const val LOTO_BET = """{"id": 2, "coupon": "LT2001", "modality": "2p500", "status": "pending", "operator": "100", "user_id": 1,
 "seller_name": "João Vendedor", "lottery": "2p500 Preta e Vermelha", "client_name": "Bruno",
 "created_at": "TODAY 11:00:00", "bet_amount": 2.0, "commission": 0.2, "award_amount": 0,
 "hunches": [{"loto_id": "2p500", "contest": 1, "contest_datetime": "TODAY 19:00:00", "use_black_red": false,
 "selections": ["57", "12"], "bet_amount": 2.0, "award_amount": 500.0}]}"""

class TicketsTest : AppTest() {
    @Test
    fun theListFollowsTheFiltersOpensATicketAndCancelsAPendingOne() {
        addBet(PENDING_BET)
        addBet(LOTO_BET)
        click("BILHETES")
        // Ganhou is awaited for LT2001, whose selections 57 and 12 end the result's 3457 and 8812.
        waitFor("Ganhou")
        click("CUPOM: LT2001")
        waitFor("Bilhete: LT2001")
        // Goes back from the ticket to the list through the activity's back dispatcher, which is
        // called on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onAllNodesWithContentDescription("Abrir")[0].performClick()
        click("Tradicional")
        waitFor("CUPOM: JB1001")
        click("CANCELAR")
        click("Sim")
        waitFor("Cancelado")
        // Index 0 is PENDING_BET, the first one added, so the cancel must have reached the
        // server's copy.
        assertEquals("canceled", server.list("bets")[0].asJsonObject["status"].asString)
        click("CUPOM: JB1001")
        waitFor("Bilhete: JB1001")
    }
}
