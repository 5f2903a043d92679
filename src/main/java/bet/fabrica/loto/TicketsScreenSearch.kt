/*
 * Runs a ticket search with the current modality, status and date filters by reading the id of
 * each selection and passing it to handleSearch.
 */
package bet.fabrica.loto

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun ticketsScreenSearch(selectedModality: MutableState<KeyValueItem>, selectedStatus: MutableState<KeyValueItem>,
                                selectedDate: MutableState<KeyValueItem>, tickets: MutableState<List<TicketList>>,
                                userToken: State<String?>, coupon: MutableState<String>, authViewModel: AuthViewModel,
                                onRequest: MutableState<Boolean>) {
    // Ids are read once at call time, so a selection that changes during the request does not
    // affect it.
    return handleSearch(
        tickets,
        userToken,
        coupon,
        authViewModel,
        onRequest,
        selectedModality.value.id,
        selectedStatus.value.id,
        selectedDate.value.id
    )
}
