/*
 * Applies a new status filter and searches with the new status id plus the current modality and
 * date ids.
 */
package bet.fabrica.loto

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Searches again only when the status changes; the selection is stored either way
suspend fun ticketsScreenSelectStatus(selectedStatus: MutableState<KeyValueItem>, item: KeyValueItem,
                                      selectedModality: MutableState<KeyValueItem>,
                                      selectedDate: MutableState<KeyValueItem>, tickets: MutableState<List<TicketList>>,
                                      userToken: State<String?>, coupon: MutableState<String>,
                                      authViewModel: AuthViewModel, onRequest: MutableState<Boolean>) {
    // The check compares ids only, so re-picking the current status avoids a redundant search even
    // when the item object differs.
    if (selectedStatus.value.id != item.id)  {
        handleSearch(
            tickets,
            userToken,
            coupon,
            authViewModel,
            onRequest,
            selectedModality.value.id,
            item.id,
            selectedDate.value.id
        )
    }

    // Runs after the search completes, so the old status stays visible in selectedStatus.value
    // while handleSearch runs.
    selectedStatus.value = item
}
