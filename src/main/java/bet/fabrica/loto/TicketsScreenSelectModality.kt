/*
 * Applies a new modality filter and searches with the new modality id plus the current status and
 * date ids.
 */
package bet.fabrica.loto

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Searches again only when the modality changes; the selection is stored either way
suspend fun ticketsScreenSelectModality(selectedModality: MutableState<KeyValueItem>, item: KeyValueItem,
                                        selectedStatus: MutableState<KeyValueItem>, selectedDate: MutableState<KeyValueItem>,
                                        tickets: MutableState<List<TicketList>>, userToken: State<String?>,
                                        coupon: MutableState<String>, authViewModel: AuthViewModel,
                                        onRequest: MutableState<Boolean>) {
    // Matching ids skip the request, so picking the current modality again does not send a repeat
    // search, even if the item's label differs.
    if (selectedModality.value.id != item.id) {
        handleSearch(
            tickets,
            userToken,
            coupon,
            authViewModel,
            onRequest,
            item.id,
            selectedStatus.value.id,
            selectedDate.value.id
        )
    }

    // Set only after handleSearch returns, so selectedModality.value keeps the old item during the
    // request; the new id is passed as item.id.
    selectedModality.value = item
}
