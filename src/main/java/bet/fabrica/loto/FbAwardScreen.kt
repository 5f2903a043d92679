/*
 * Shows the placement-choice step of the fb bet flow and forwards the chosen placement to the
 * "fb-amount" route. Placements come from the current modality in the shared view model's fbBet
 * state, sorted by fbSortAwards. In normal mode, tapping a row stores that award as selected_award
 * and navigates right away. In combine mode, taps only toggle entries in a local selection list.
 * The advance button then stores either the lone pick or a merged award from fbBuildCombinedAward,
 * and navigates. Selection membership is always decided by comparing award ref, not object
 * equality.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green500
import bet.fabrica.loto.ui.theme.Green600

@Composable
fun FbAwardScreen(navController: NavController? = null) {
    val authViewModel = LocalAuth.current
    // Collecting the flow as state means any updateFbBet call recomposes this screen with the new
    // modality and selection.
    val authState by authViewModel.fbBet.collectAsState()
    val modality = authState.modality
    // The sort is recomputed only when the modality id changes. A null modality or a null
    // awards_group gives an empty list, which triggers the empty-state message at the bottom of
    // the list.
    val awards = remember(modality?.id) { fbSortAwards(modality?.awards_group ?: emptyList()) }

    // O cliente escolhe UMA colocacao, ou COMBINA VARIAS colocacoes.
    val combineMode = remember { mutableStateOf(false) }
    // Holds picks in tap order, because toggleSelection appends new awards to the end. It lives
    // only in this composition and is not written to the view model until the advance button is
    // pressed.
    val selected = remember { mutableStateOf<List<JbModalityAward>>(emptyList()) }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxSize()) {
            FbStepHeader(navController, 3)

            // Toolbar do modo combinar
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Switching mode also clears the selection, so picks made in combine mode never
                // survive into normal mode or into a later combine session.
                Button(
                    onClick = {
                        combineMode.value = !combineMode.value
                        selected.value = emptyList()
                    },
                    modifier = Modifier.height(44.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (combineMode.value) Green600 else Gray200
                    )
                ) {
                    Icon(
                        Icons.Default.Layers, contentDescription = "Combinar", modifier = Modifier.size(18.dp),
                        tint = if (combineMode.value) Color.White else Color.Black
                    )
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = if (combineMode.value) "COMBINANDO" else "COMBINAR VÁRIAS",
                        color = if (combineMode.value) Color.White else Color.Black,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // The advance button exists only in combine mode and takes the remaining row width
                // through weight(1f).
                if (combineMode.value) {
                    // The early return repeats the enabled check below. For example, one pick is
                    // stored unchanged, just like a normal-mode tap, while picks A and C are
                    // passed together to fbBuildCombinedAward and replaced by its single result.
                    Button(
                        onClick = {
                            if (selected.value.isEmpty()) return@Button

                            // Uma unica selecionada vai direto; varias viram um award combinado.
                            val merged = if (selected.value.size == 1) selected.value.first()
                            else fbBuildCombinedAward(selected.value)

                            authViewModel.updateFbBet { it.copy(selected_award = merged) }
                            navController?.navigate("fb-amount")
                        },
                        modifier = Modifier.weight(1f).height(44.dp),
                        enabled = selected.value.isNotEmpty(),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Green600
                        )
                    ) {
                        // The count tracks the selection size, so toggling a row off lowers it at
                        // once.
                        Text(
                            "AVANÇAR (${selected.value.size})",
                            color = Color.White, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            if (combineMode.value) {
                Text(
                    "Toque nas colocações que quer juntar e avance.",
                    color = Gray400, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 15.dp, vertical = 6.dp)
                )
            }

            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp)) {
                // LazyColumn requires unique keys and throws on duplicates, so every ref within a
                // modality's awards must be distinct.
                items(awards.size, key = { awards[it].ref }) { index ->
                    val award = awards[index]
                    // This is an O(n) scan of the selection for every row, which is acceptable
                    // because the selection only grows by user taps.
                    val isSelected = selected.value.any { it.ref == award.ref }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .background(if (isSelected) Green500 else Gray200)
                            .border(
                                width = 1.dp,
                                color = if (isSelected) Green600 else Gray200
                            )
                            .clickable {
                                // The mode is read when the tap happens, so the same row either
                                // toggles or navigates depending on the current toolbar state.
                                if (combineMode.value) {
                                    toggleSelection(selected, award)
                                } else {
                                    goToAmount(authViewModel, navController, award)
                                }
                            }
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The check mark is drawn in both states while combining: green when
                        // selected, gray when not. In normal mode it is omitted so the label
                        // starts flush.
                        if (combineMode.value) {
                            Icon(
                                Icons.Default.Check, contentDescription = "Selecionada", modifier = Modifier.size(20.dp),
                                tint = if (isSelected) Green600 else Gray400
                            )
                            Spacer(Modifier.size(10.dp))
                        }
                        Text(award.label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // This trailing item is always emitted, so the bottom spacer appears even when the
                // list has entries. The message shows only when the list is empty.
                item {
                    if (awards.isEmpty()) {
                        Text("Nenhuma colocação disponível para esta modalidade.", color = Gray400, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp))
                    }
                    Spacer(Modifier.size(20.dp))
                }
            }
        }
    }
}

// --- HELPERS DE NAVEGACAO E COMBINACAO ---
private fun goToAmount(authViewModel: AuthViewModel, navController: NavController?, award: JbModalityAward) {
    // The award is written into fbBet before navigating so the amount screen can read it. With a
    // null controller, only the state is updated.
    authViewModel.updateFbBet { it.copy(selected_award = award) }
    navController?.navigate("fb-amount")
}

/**
 * Removes every entry whose ref matches the award, or appends the award if none match. For
 * example, from [A, B], tapping A gives [B], and tapping C gives [A, B, C].
 */
private fun toggleSelection(
    selected: MutableState<List<JbModalityAward>>,
    award: JbModalityAward
) {
    val cur = selected.value
    selected.value = if (cur.any { it.ref == award.ref })
        cur.filter { it.ref != award.ref }
    else
        cur + award
}
