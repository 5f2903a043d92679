/*
 * Applies a new date filter and searches with its id alongside the current modality and status
 * ids.
 */
package bet.fabrica.loto

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Searches again only when the date changes; the selection is stored either way
suspend fun ticketsScreenSelectDate(selectedDate: MutableState<KeyValueItem>, item: KeyValueItem,
                                    selectedModality: MutableState<KeyValueItem>,
                                    selectedStatus: MutableState<KeyValueItem>, tickets: MutableState<List<TicketList>>,
                                    userToken: State<String?>, coupon: MutableState<String>,
                                    authViewModel: AuthViewModel, onRequest: MutableState<Boolean>) {
    // Only ids are compared, so an item with the same id but a different label skips the search
    // and is still stored.
    if (selectedDate.value.id != item.id) {
        handleSearch(
            tickets,
            userToken,
            coupon,
            authViewModel,
            onRequest,
            selectedModality.value.id,
            selectedStatus.value.id,
            item.id
        )
    }

    // Assigned after the search finishes, so selectedDate.value still holds the previous item
    // while handleSearch runs; the new date reaches it only as item.id.
    selectedDate.value = item
}
