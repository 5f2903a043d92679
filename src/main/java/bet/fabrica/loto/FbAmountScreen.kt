/*
 * Shows a Compose screen where the user types a stake for each part of the chosen award, then
 * turns those stakes into pule items for the current bet. It reads the shared bet state from the
 * model in LocalAuth and keeps the typed amounts in local state. Units, per-unit amount and total
 * are recomputed from that state on every recomposition by the private helpers at the bottom.
 * Pressing the add button runs handleAddToPule, which validates the input and appends one item per
 * extraction and entry to the bet's pule_items through model.updateFbBet. It then navigates to
 * "fb-pule".
 */
package bet.fabrica.loto

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green500
import bet.fabrica.loto.ui.theme.Green600
import java.util.UUID

@Composable
fun FbAmountScreen(controller: NavController? = null) {
    val model = LocalAuth.current
    val context = LocalContext.current
    val fbBetState = model.fbBet.collectAsState()
    val modality = fbBetState.value.modality
    val award = fbBetState.value.selected_award

    // uma entrada de valor por parte da colocação escolhida
    val parts = fbAwardParts(award)
    // Keyed on the award ref, so the list is rebuilt only when the chosen award changes. Each part
    // then starts with an empty amount in divided mode, and typed values are discarded.
    val entries = remember(award?.ref) {
        mutableStateOf<List<FbAmountEntry>>(
            parts.map { FbAmountEntry(award = it, amount = "", mode = FB_BET_MODE_DIVIDED) }
        )
    }

    // The grand total sums every entry's total and multiplies by the number of extractions. For
    // example, entries with totals 10 and 10 across 3 extractions give 20 × 3 = 60.
    var grandTotal = 0f
    for (entry in entries.value) {
        grandTotal += totalOf(fbBetState, entry)
    }
    grandTotal = grandTotal * fbBetState.value.extractions.size

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxSize()) {
            FbStepHeader(controller, 4)
            val modalityName = modality?.name ?: "Modalidade"
            val awardLabel = award?.label ?: "Colocação"
            Text(
                text = modalityName + " · " + awardLabel,
                color = Gray400,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 15.dp)
            )
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 15.dp)
            ) {
                items(entries.value.size) { index ->
                    val entry = entries.value[index]
                    // The index is captured so the field and button callbacks update this row's
                    // entry through updateEntry.
                    val entryIndex = index
                    val cardMod = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(Gray200)
                        .padding(12.dp)
                    Column(modifier = cardMod) {
                        Text(
                            text = entry.award.label,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.size(8.dp))
                        // Every keystroke is passed through fbSanitizeAmountInput before it is
                        // stored, so the parser only sees the sanitized string.
                        OutlinedTextField(
                            value = entry.amount,
                            onValueChange = { newValue ->
                                updateEntry(entries, entryIndex) { current ->
                                    current.copy(
                                        amount = fbSanitizeAmountInput(newValue)
                                    )
                                }
                            },
                            placeholder = { Text("0,00") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            shape = RoundedCornerShape(4.dp),
                            modifier = Modifier.fillMaxWidth().height(56.dp)
                        )
                        Spacer(Modifier.size(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // In divided mode the typed amount is the total for this part and is
                            // spread across its units. In multiplied mode, set by the next button,
                            // the typed amount is paid on each unit.
                            Button(
                                onClick = {
                                    updateEntry(entries, entryIndex) { current -> current.copy(mode = FB_BET_MODE_DIVIDED) }
                                },
                                shape = RoundedCornerShape(4.dp),
                                modifier = Modifier.weight(1f).height(44.dp),
                                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                    containerColor = if (entry.mode == FB_BET_MODE_DIVIDED) Green600 else Color.White
                                )
                            ) {
                                Text("VALOR TOTAL", color = if (entry.mode == FB_BET_MODE_DIVIDED) Color.White else Color.Black)
                            }
                            Button(
                                onClick = {
                                    updateEntry(entries, entryIndex) { current -> current.copy(mode = FB_BET_MODE_MULTIPLIED) }
                                },
                                shape = RoundedCornerShape(4.dp),
                                modifier = Modifier.weight(1f).height(44.dp),
                                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                    containerColor = if (entry.mode == FB_BET_MODE_MULTIPLIED) Green600 else Color.White
                                )
                            ) {
                                Text("EM CADA", color = if (entry.mode == FB_BET_MODE_MULTIPLIED) Color.White else Color.Black)
                            }
                        }
                        Spacer(Modifier.size(8.dp))
                        // unidades, valor por unidade e total logo abaixo do seletor de modo
                        val units = unitsOf(fbBetState, entry)
                        Text(
                            text = units.toString() + " un · R$ " + formatCurrency(unitAmountOf(fbBetState, entry)) +
                                " cada · Total R$ " + formatCurrency(totalOf(fbBetState, entry)),
                            fontSize = 14.sp
                        )
                    }
                }
            }

            Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                Column(modifier = Modifier.fillMaxWidth().background(Green500).padding(12.dp)) {
                    // Counts reflect the local entries and the shared extractions that grandTotal
                    // multiplies by.
                    Text(
                        text = entries.value.size.toString() + " colocação(ões) · " +
                            fbBetState.value.extractions.size + " loteria(s)",
                        fontSize = 15.sp
                    )
                    Text(
                        text = "Total: R$ " + formatCurrency(grandTotal),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.size(10.dp))
                // Validation and item creation happen only on this click. The screen's state is
                // not written back while the user types.
                Button(
                    onClick = {
                        handleAddToPule(modality, entries, context, fbBetState, model, controller)
                    },
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Green600),
                    shape = RoundedCornerShape(4.dp),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    content = { Text("ADICIONAR À APOSTA") }
                )
            }
        }
    }
}

/**
 * Assigning a freshly mapped list gives the MutableState a new value, which triggers
 * recomposition. Changing an entry in place would not. An index outside the list matches no
 * element and leaves the contents unchanged.
 */
private fun updateEntry(
    entries: MutableState<List<FbAmountEntry>>,
    index: Int,
    updater: (FbAmountEntry) -> FbAmountEntry
) {
    entries.value = entries.value.mapIndexed { i, e -> if (i == index) updater(e) else e }
}

private fun unitsOf(fbBetState: State<FbBetState>, entry: FbAmountEntry): Int {
    return fbUnits(fbBetState.value.hunches, entry.award)
}

/**
 * An empty or unparsable amount yields whatever parseAmount returns, converted to Float for the
 * arithmetic below.
 */
private fun typedAmountOf(entry: FbAmountEntry): Float {
    return parseAmount(entry.amount).toFloat()
}

/**
 * In multiplied mode the total is amount × units, so 2,00 on 5 units gives 10,00. In divided mode
 * the typed amount is already the total, so it gives 2,00.
 */
private fun totalOf(fbBetState: State<FbBetState>, entry: FbAmountEntry): Float {
    return if (entry.mode == FB_BET_MODE_MULTIPLIED) {
        typedAmountOf(entry) * unitsOf(fbBetState, entry).toFloat()
    } else {
        typedAmountOf(entry)
    }
}

/**
 * The per-unit amount is the total divided by units: a divided total of 10 over 4 units gives
 * 2,50. With zero units it returns 0 instead of dividing by zero.
 */
private fun unitAmountOf(fbBetState: State<FbBetState>, entry: FbAmountEntry): Float {
    val units = unitsOf(fbBetState, entry)
    return if (units > 0) totalOf(fbBetState, entry) / units.toFloat() else 0f
}

private fun handleAddToPule(
    modality: JbModality?,
    entries: MutableState<List<FbAmountEntry>>,
    context: Context,
    fbBetState: State<FbBetState>,
    model: AuthViewModel,
    controller: NavController?
) {
    // The checks run in order and stop at the first failure with a toast: modality and entries,
    // then hunches, then amounts.
    if (modality == null || entries.value.isEmpty()) {
        Toast.makeText(context, "Selecione a modalidade e a colocação", Toast.LENGTH_SHORT).show()
        return
    }
    if (fbBetState.value.hunches.isEmpty()) {
        Toast.makeText(context, "Adicione ao menos um palpite", Toast.LENGTH_SHORT).show()
        return
    }
    // Any entry whose total is below one cent is rejected, and its label is named in the toast.
    // This includes a multiplied entry with zero units, whose total is 0.
    val invalid = entries.value.find { totalOf(fbBetState, it) < 0.01f }
    if (invalid != null) {
        Toast.makeText(context, "Informe o valor da colocação " + invalid.award.label, Toast.LENGTH_SHORT).show()
        return
    }

    // The modality multiplier is stored as the cotation, and each item's award amount is its
    // per-unit amount times this multiplier.
    val mult = modality.multiplier
    val items = ArrayList<JbPuleItem>()

    // One item is created per extraction and per entry, so 2 extractions and 3 entries give 6
    // items. Each item gets its own random UUID and carries the hunches joined with "-".
    for (ext in fbBetState.value.extractions) {
        val mapped = entries.value.map { e ->
            JbPuleItem(
                id = UUID.randomUUID().toString(),
                bet_date = fbBetState.value.bet_date,
                lottery = ext.lottery,
                extraction_time = ext.extraction_time,
                lottery_label = ext.label,
                market_label = modality.name,
                market = modality.id,
                hunches = fbBetState.value.hunches.joinToString("-"),
                cotation = mult,
                unit_amount = unitAmountOf(fbBetState, e),
                award_amount = unitAmountOf(fbBetState, e) * mult,
                bet_amount = totalOf(fbBetState, e),
                awards = e.award.ref,
                award_label = e.award.label
            )
        }
        items.addAll(mapped)
    }

    // bet_value and bet_mode come from the first entry only. first() cannot fail here because an
    // empty list was rejected above. New items are appended to any pule items already held.
    model.updateFbBet {
        it.copy(
            bet_value = typedAmountOf(entries.value.first()),
            bet_mode = entries.value.first().mode,
            pule_items = it.pule_items + items
        )
    }
    // popUpTo with inclusive removes an existing "fb-pule" destination before navigating, so the
    // back stack keeps a single copy. When controller is null the items are still added but no
    // navigation happens.
    controller?.navigate("fb-pule") {
        popUpTo("fb-pule") { inclusive = true }
    }
}
