/*
 * Draws one slip row from a JbPuleItem and puts a dialog in front of its removal. A remembered
 * boolean is its only state: the delete icon sets it, and while it is true an AlertDialog is
 * composed above the row. Dismissing the dialog or pressing No clears the flag. Yes clears it
 * first and then calls onRemove, so the dialog is already closed when the parent drops the item.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Red400

/**
 * One bet of the fb slip: lottery, modality, award, hunches and amounts, the server's error for
 * it when there is one, and the delete button, which asks before calling onRemove.
 */
@Composable
fun FbPuleItemComponent(item: JbPuleItem, error: String, onRemove: () -> Unit) {
    // Kept with remember, so an open dialog stays open when this row recomposes.
    val confirmRemove = remember { mutableStateOf(false) }
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            text = jbPuleRemoveQuestion,
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove.value = false
                    onRemove()
                }, content = jbPuleRemoveYesText)
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove.value = false }, content = jbPuleNoText)
            }
        )
    }
    // The 4.dp padding comes before background, so the gaps between rows stay unpainted; the 12.dp
    // padding after it spaces the content inside the gray.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(Gray200)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the texts all the width the icon leaves, which keeps the delete button
        // at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("${item.lottery_label} ${item.extraction_time} · ${formatDate(item.bet_date)}", fontWeight = FontWeight.SemiBold)
            Text("${item.market_label} · ${item.award_label}")
            Text(item.hunches, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The Float amounts go through formatCurrency(Number): a unit of 2.5 and a total of 10
            // show as "R$ 2,50 cada · Total R$ 10,00".
            Text("R$ ${formatCurrency(item.unit_amount)} cada · Total R$ ${formatCurrency(item.bet_amount)}")
            if (error.isNotEmpty()) {
                Text(error, color = Red400, fontWeight = FontWeight.SemiBold)
            }
        }
        IconButton(onClick = { confirmRemove.value = true }, content = jbPuleDeleteIcon)
    }
}
