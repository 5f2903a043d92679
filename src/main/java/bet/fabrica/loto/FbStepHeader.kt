/*
 * Draws the header of a step-by-step flow: the current step's title taken from FB_STEPS, a
 * "current/total" counter, a back button, a home button and a segmented progress bar. The only
 * local state is a remembered flag that decides whether a confirmation dialog is shown. Tapping
 * home never leaves the screen directly. It only sets the flag, and the dialog's confirm action
 * then clears the in-progress bet through the auth object and calls navigateHome, in that order.
 * The back button simply pops the navigation back stack, and does nothing when navController is
 * null.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Green600

// ═══════════════════════════════════════
// STEP PROGRESS HEADER
// Title of the current step, step counter, back/home buttons and a progress bar.
// ═══════════════════════════════════════
@Composable
fun FbStepHeader(
    navController: NavController?,
    /** Zero-based index into FB_STEPS. */
    step: Int
) {
    // The value is read here in the composable body because a composition local's current value
    // cannot be read from inside the onClick lambda, which runs outside composition. The confirm
    // button captures this reference instead.
    val authViewModel = LocalAuth.current
    // The flag is remembered across recompositions and starts false, so the dialog stays hidden
    // until the home button sets it. It is held in memory only, so it resets whenever the header
    // leaves the composition.
    val confirmHome = remember { mutableStateOf(false) }
    // Dismissing the dialog, either by tapping outside or pressing back, has the same effect as
    // Cancelar: it lowers the flag and leaves the bet untouched. Only the confirm button clears
    // the bet, and it does so before navigating, so the cleared state is in place before the next
    // screen appears.
    if (confirmHome.value) {
        // The text promises that only the line, player and draw choices are lost and that the
        // account and balance remain. Any change to what clearFbBet wipes should keep this message
        // accurate.
        AlertDialog(
            onDismissRequest = { confirmHome.value = false },
            modifier = Modifier.padding(5.dp),
            dismissButton = {
                OutlinedButton(
                    onClick = { confirmHome.value = false }
                ) { Text("Cancelar") }
            },
            confirmButton = {
                OutlinedButton(
                    onClick = {
                        confirmHome.value = false
                        // Wipe the in-progress bet so the next /fb starts fresh
                        authViewModel.clearFbBet()
                        navigateHome(navController)
                    }
                ) { Text("Voltar ao início") }
            },
            text = {
                Text(
                    "Suas escolhas de linhas, de jogadores e de sorteios serão perdidas. Sua conta continua aberta e seu saldo é preservado.",
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        )
    }
    // The top row uses SpaceBetween to push the back button and title to the left edge and the
    // counter and home button to the right. The title falls back to an empty string when step is
    // outside FB_STEPS. The counter is not guarded that way, so step -1 shows "0/n". In the
    // progress bar, each segment has weight 1f, so all segments share the width equally. Every
    // segment with i <= step is green. For example, step 2 in a five-entry list colours the first
    // three segments green and leaves two gray. A negative step leaves every segment gray, and any
    // step past the last index makes them all green.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 0.dp)
            .padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            IconButton(
                                onClick = { navController?.popBackStack() },
                                content = {
                                    Icon(
                                        imageVector = Icons.Default.ArrowBack,
                                        contentDescription = "Voltar à etapa anterior"
                                    )
                                }
                            )
                            Text(
                                text = if (step in FB_STEPS.indices) FB_STEPS[step] else "",
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    )
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            Text(
                                text = "${step + 1}/${FB_STEPS.size}",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(Green600)
                                    .padding(horizontal = 12.dp, vertical = 3.dp),
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            IconButton(
                                onClick = { confirmHome.value = true },
                                content = {
                                    Icon(
                                        imageVector = Icons.Default.Home,
                                        contentDescription = "Cancelar o pedido e voltar ao início"
                                    )
                                }
                            )
                        }
                    )
                }
            )
            Spacer(Modifier.size(8.dp))
            // Progress bar, one segment per step
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
                content = {
                    FB_STEPS.forEachIndexed { i, _ ->
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .height(5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(if (i <= step) Green600 else Gray200),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                            content = {}
                        )
                    }
                }
            )
        }
    )
}
