/*
 * Forwards a ticket-cancel request from the tickets screen to handleCancelTicket, passing every
 * state holder through unchanged, so the handler reads and writes the same screen state.
 */
package bet.fabrica.loto

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun ticketsScreenCancelTicket(onRequest: MutableState<Boolean>, context: Context, selectedTicket: MutableState<TicketList?>,
                                      userToken: State<String?>, authViewModel: AuthViewModel, dialogCancelTicket: MutableState<Boolean>,
                                      selectedModality: MutableState<KeyValueItem>, selectedStatus: MutableState<KeyValueItem>,
                                      selectedDate: MutableState<KeyValueItem>, tickets: MutableState<List<TicketList>>,
                                      coupon: MutableState<String>) {
    // Arguments are passed by position in this function's own parameter order, so reordering
    // either signature means updating this call to match.
    return handleCancelTicket(
        onRequest,
        context,
        selectedTicket,
        userToken,
        authViewModel,
        dialogCancelTicket,
        selectedModality,
        selectedStatus,
        selectedDate,
        tickets,
        coupon
    )
}
