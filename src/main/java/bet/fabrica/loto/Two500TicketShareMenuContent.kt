/*
 * Supplies the two entries of a ticket share menu: one renders the current ticket through
 * Two500ShareContent into a bitmap and shares that image, the other shares the ticket's link.
 */
package bet.fabrica.loto

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class Two500TicketShareMenuContent(
    val context: Context,
    val ticket: MutableState<LotoTicket?>,
) {
    /**
     * As an extension operator on ColumnScope, this is meant to run inside a dropdown menu's
     * column content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = {
                Text("Copy Image")
            },
            onClick = {
                shareBitmap(context, generateBitmap(context) {
                    // ticket.value must be non-null by the time Copy Image is clicked; the !!
                    // throws otherwise.
                    Two500ShareContent(ticket.value!!)
                })
            },
        )

        // Copy Link passes the state holder itself rather than ticket.value, so unlike Copy Image
        // no non-null assertion is made here.
        DropdownMenuItem(
            text = {
                Text("Copy Link")
            },
            onClick = {
                shareTicketLink(context, ticket)
            },
        )
    }
}
