/*
 * Builds the Compose screen where a player types, generates, pastes or repeats hunches for the
 * chosen modality, along with the helpers that edit the bet's hunch list. The helpers here change
 * the list only through model.updateFbBet. The screen reads the list back through the collected
 * fbBet state, so chips and the count refresh on recomposition. Keypad digits fill a local buffer
 * that is committed once it holds hunchSize digits, and generate, paste and repeat send each
 * candidate through fbHunchAdd, which formats it and enforces duplicates and the maximum. Confirm
 * checks the minimum, saves the list as the previous game and navigates on.
 */
package bet.fabrica.loto

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChangeCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.components.KeyboardItem
import bet.fabrica.loto.components.NumericKeyboardComponent
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Red400
import bet.fabrica.loto.ui.theme.Yellow100

/**
 * Quantities offered in the options sheet, one equal-width generate button each, shown in this
 * order.
 */
val FB_GENERATE_OPTIONS = listOf(1, 5, 10)


// Each '#' in the sample takes the next digit, each '.' becomes an "x"
fun formatFbHunch(digits: String, modality: JbModality): String {
	// Characters other than '#' and '.' are skipped, and cursor moves only on '#', so digits are
	// consumed strictly left to right.
	var out = ""
	var cursor = 0
	modality.regex_sample.forEach { character ->
		when (character) {
			'#' -> {
				// When digits runs out, the missing positions add nothing but cursor still
				// advances; with sample "##.#" and digits "12" the result is "12x".
				out += digits.getOrNull(cursor) ?: ""
				cursor++
			}
			'.' -> out += "x"
		}
	}
	return out
}

/**
 * Reads the snapshot held by the collected State, so it reflects the last recomposition, not
 * updates made since in the same handler.
 */
internal fun fbHunches(state: androidx.compose.runtime.State<FbBetState>): List<String> =
	state.value.hunches

private fun fbHunchAdd(
	modality: JbModality?,
	hunchSize: Int,
	maxHunches: Int,
	context: Context,
	model: AuthViewModel,
	fbBet: androidx.compose.runtime.State<FbBetState>,
	digits: String,
): Boolean {
	if (modality == null) return false
	// The length must match exactly, so a hunch repeated from a modality with a different size is
	// rejected here.
	if (digits.length != hunchSize) return false
	val hunch = formatFbHunch(digits, modality)
	// The duplicate check uses the formatted form, not the raw digits. A duplicate, a null
	// modality or a wrong length returns false with no message. Only the limit below shows a
	// toast. Both checks read the model's current bet: fbBet is refreshed only on recomposition,
	// so it would miss the hunches added earlier in the same generate, paste or repeat loop.
	if (model.fbBet.value.hunches.contains(hunch)) return false
	// A limit of 0, used when no settings are loaded, disables the check; with a limit of 10 and
	// 10 stored, the eleventh is refused.
	if (maxHunches > 0 && model.fbBet.value.hunches.size >= maxHunches) {
		Toast.makeText(context, "Máximo de $maxHunches palpites", Toast.LENGTH_SHORT).show()
		return false
	}
	// Appending to the end keeps the newest hunch last, which is what fbHunchRemoveLast relies on.
	model.updateFbBet { it.copy(hunches = it.hunches + hunch) }
	return true
}

/**
 * Reached from backspace when the typing buffer is empty; on an empty list dropLast leaves it
 * empty.
 */
private fun fbHunchRemoveLast(model: AuthViewModel) {
	model.updateFbBet { it.copy(hunches = it.hunches.dropLast(1)) }
}

/**
 * Removes every entry equal to hunch, matched against its formatted form as shown on the chip.
 */
internal fun fbHunchRemove(model: AuthViewModel, hunch: String) {
	model.updateFbBet { bet ->
		bet.copy(hunches = bet.hunches.filterNot { it == hunch })
	}
}

private fun fbHunchCheckCompleted(
	jbHunchInput: MutableState<String>,
	hunchSize: Int,
	modality: JbModality?,
	maxHunches: Int,
	context: Context,
	model: AuthViewModel,
	fbBet: androidx.compose.runtime.State<FbBetState>,
) {
	// A partial buffer stays as it is; "+" does nothing until enough digits are typed.
	if (jbHunchInput.value.length < hunchSize) return
	fbHunchAdd(modality, hunchSize, maxHunches, context, model, fbBet, jbHunchInput.value)
	// The buffer is cleared whether or not the add succeeded, so a duplicate or over-limit entry
	// must be typed again.
	jbHunchInput.value = ""
}

private fun fbHunchGenerate(
	modality: JbModality?,
	generateAnimalDigitsSelected: Boolean,
	fbAnimalSelected: FbAnimal?,
	context: Context,
	hunchSize: Int,
	maxHunches: Int,
	model: AuthViewModel,
	fbBet: androidx.compose.runtime.State<FbBetState>,
	qtd: Int,
) {
	if (modality == null) return
	// The animal choice counts only when the modality allows the animal generator; otherwise, or
	// with no matching animal, digits are random.
	val selectedAnimal = if (generateAnimalDigitsSelected) fbAnimalSelected else null
	var attempts = 0
	var created = 0
	// Attempts are capped so duplicates or a full list cannot loop forever
	while (created < qtd && attempts < qtd * 200 + 500) {
		attempts++
		val digits = if (selectedAnimal != null) {
			fbGenerateAnimalDigits(modality, selectedAnimal)
		} else {
			fbGenerateRandomDigits(modality)
		}
		if (fbHunchAdd(modality, hunchSize, maxHunches, context, model, fbBet, digits)) created++
	}
	// Reports the real count when short, for example "Foram gerados 3 palpite(s)" when the limit
	// stopped the loop after three.
	if (created < qtd) {
		Toast.makeText(context, "Foram gerados $created palpite(s)", Toast.LENGTH_SHORT).show()
	}
}

private fun fbHunchPaste(
	clipboard: ClipboardManager,
	context: Context,
	hunchSize: Int,
	modality: JbModality?,
	maxHunches: Int,
	model: AuthViewModel,
	fbBet: androidx.compose.runtime.State<FbBetState>,
) {
	// Without a modality hunchSize is 0, which chunked below can't take.
	if (modality == null) return
	// A clipboard with no text is treated as empty and reaches the toast below.
	val text = clipboard.getText()?.text.orEmpty()
	// Separators are dropped and the digits are joined, so "1234, 5678" becomes "12345678" and,
	// with size 4, chunks into "1234" and "5678".
	val digits = text.filter { it.isDigit() }
	if (digits.isEmpty()) {
		Toast.makeText(context, "Nada numérico para colar", Toast.LENGTH_SHORT).show()
		return
	}
	var added = 0
	digits.chunked(hunchSize).forEach { part ->
		if (part.length == hunchSize && fbHunchAdd(modality, hunchSize, maxHunches, context, model, fbBet, part)) {
			added++
		}
	}
	if (added == 0) {
		Toast.makeText(context, "Nenhum palpite válido no texto colado", Toast.LENGTH_SHORT).show()
	}
}

private fun fbHunchRepeatPrevious(
	previousGame: androidx.compose.runtime.State<JbPreviousGame?>,
	context: Context,
	modality: JbModality?,
	hunchSize: Int,
	maxHunches: Int,
	model: AuthViewModel,
	fbBet: androidx.compose.runtime.State<FbBetState>,
) {
	// A missing previous game and one with no hunches get the same message.
	val previous = previousGame.value ?: run {
		Toast.makeText(context, "Não há palpites anteriores", Toast.LENGTH_SHORT).show()
		return
	}
	if (previous.hunches.isEmpty()) {
		Toast.makeText(context, "Não há palpites anteriores", Toast.LENGTH_SHORT).show()
		return
	}
	var added = 0
	previous.hunches.forEach { hunch ->
		val digits = hunch.filter { it.isDigit() }
		if (fbHunchAdd(modality, hunchSize, maxHunches, context, model, fbBet, digits)) added++
	}
	// Also reached when every hunch was a duplicate, had the wrong length or hit the limit, or
	// when no modality is set.
	if (added == 0) {
		Toast.makeText(context, "Os palpites anteriores não servem nesta modalidade", Toast.LENGTH_SHORT).show()
	}
}

private fun fbHunchConfirm(
	minHunches: Int,
	context: Context,
	modality: JbModality?,
	model: AuthViewModel,
	controller: NavController?,
	fbBet: androidx.compose.runtime.State<FbBetState>,
) {
	// The minimum defaults to 1 when settings are absent, so an empty list cannot be confirmed.
	if (fbHunches(fbBet).size < minHunches) {
		Toast.makeText(context, "Mínimo de $minHunches palpite(s)", Toast.LENGTH_SHORT).show()
		return
	}
	// Without a modality the previous game is not saved, but navigation still happens.
	if (modality != null) {
		model.setJbPreviousGame(
			JbPreviousGame(
				modality.id,
				fbHunches(fbBet),
			),
		)
	}
	// With a null controller, as in a preview, confirm has no visible effect beyond the checks.
	controller?.navigate("fb-awards")
}

private fun fbHunchKeyPress(
	jbHunchInput: MutableState<String>,
	hunchSize: Int,
	modality: JbModality?,
	maxHunches: Int,
	context: Context,
	model: AuthViewModel,
	fbBet: androidx.compose.runtime.State<FbBetState>,
	minHunches: Int,
	controller: NavController?,
	previousGame: androidx.compose.runtime.State<JbPreviousGame?>,
	value: KeyboardItem,
) {
	// Key values are matched as strings: "+", "backspace", "confirm", "last", or a digit.
	when (value.value) {
		"+" -> fbHunchCheckCompleted(jbHunchInput, hunchSize, modality, maxHunches, context, model, fbBet)
		"backspace" -> when {
			// Backspace first edits the buffer; only when it is empty does it delete the most
			// recent committed hunch.
			jbHunchInput.value.isEmpty() -> fbHunchRemoveLast(model)
			else -> jbHunchInput.value = jbHunchInput.value.dropLast(1)
		}
		"confirm" -> fbHunchConfirm(minHunches, context, modality, model, controller, fbBet)
		"last" -> fbHunchRepeatPrevious(
			previousGame = previousGame,
			context = context,
			modality = modality,
			hunchSize = hunchSize,
			maxHunches = maxHunches,
			model = model,
			fbBet = fbBet,
		)
		else -> {
			// Non-numeric keys not matched above are ignored, and the buffer never grows past
			// hunchSize.
			if (value.value.toIntOrNull() != null && jbHunchInput.value.length < hunchSize) {
				jbHunchInput.value += value.value
				// Typing the final digit commits at once, so the user does not need to press "+".
				fbHunchCheckCompleted(jbHunchInput, hunchSize, modality, maxHunches, context, model, fbBet)
			}
		}
	}
}

@Composable
fun FbHunchChip(hunch: String, onRemove: () -> Unit) {
	Row(
		modifier = Modifier
			.background(Color.White)
			.border(1.dp, Gray400)
			.padding(start = 10.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.Start,
	)
	{
		Text(
			hunch,
			color = Color.Black,
			fontWeight = FontWeight.SemiBold,
			style = TextStyle(fontSize = 18.sp)
		)
		Icon(
			Icons.Default.Delete,
			"Remover palpite",
			modifier = Modifier
				.clickable {
					onRemove()
				}
				.padding(8.dp)
				.size(18.dp),
			tint = Red400,
		)
	}
}

@Composable
fun FbHunchAction(label: String, hint: String, onClick: () -> Unit) {
	// The whole row is the touch target, padded vertically to enlarge it.
	Row(
		verticalAlignment = Alignment.CenterVertically,
		modifier = Modifier
			.fillMaxWidth()
			.clickable {
				onClick()
			}
			.padding(vertical = 12.dp),
	) {
		Column {
			Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
			Text(hint, color = Gray400, fontSize = 13.sp)
		}
	}
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FbHunchScreen(controller: NavController? = null) {
	val model = LocalAuth.current
	val context = LocalContext.current
	val clipboard = LocalClipboardManager.current

	val fbBet = model.fbBet.collectAsState()
	val jbSettings = model.jbSettings.collectAsState()
	val previousGame = model.previousGame.collectAsState()

	val jbHunchInput = remember { mutableStateOf("") }
	val showHunchActions = remember { mutableStateOf(false) }
	// The animal filter lives only in this composition and starts at FB_ANIMAL_ALL, so it resets
	// when the screen is recreated.
	val fbSelectedAnimalId = remember { mutableStateOf(FB_ANIMAL_ALL) }
	val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

	val modality = fbBet.value.modality
	// hunchSize is 0 when there is no modality. Adds then fail at the modality check before the
	// length is used, and paste returns before it chunks.
	val hunchSize = modality?.hunch_size ?: 0
	// A missing maximum becomes 0, which fbHunchAdd treats as no limit.
	val maxHunches = jbSettings.value?.max_qtd_hunches ?: 0
	val minHunches = jbSettings.value?.min_qtd_hunches ?: 1
	val generateAnimalDigits = fbAllowsAnimalGenerator(modality)
	val fbAnimalOptions = remember { fbAnimalOptions() }
	// Null when no animal has the selected id, which makes generation fall back to random digits.
	val fbAnimalSelected = FB_ANIMALS.firstOrNull { it.id == fbSelectedAnimalId.value }

	if (showHunchActions.value) {
		ModalBottomSheet(
			onDismissRequest = { showHunchActions.value = false },
			sheetState = sheetState,
		) {
			Column(modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 20.dp)
				.padding(bottom = 30.dp))
			{
				Text("Palpites", fontSize = 18.sp, fontWeight = FontWeight.Bold)
				Spacer(Modifier.size(15.dp))
				Row(verticalAlignment = Alignment.CenterVertically) {
					Icon(
						Icons.Default.ChangeCircle,
						"Gerar",
						modifier = Modifier.size(22.dp),
					)
					Spacer(Modifier.size(10.dp))
					Text("Gerar palpites", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
				}
				Spacer(Modifier.size(8.dp))
				// The animal selector appears only for modalities that allow animal-based
				// generation.
				if (generateAnimalDigits) {
					val selectedOption = fbAnimalOptions.firstOrNull { it.id == fbSelectedAnimalId.value }
					Select(
						selectedOption?.label ?: "Todos os bichos",
						fbAnimalOptions,
						modifierInput = Modifier.fillMaxWidth(),
					) { selected -> fbSelectedAnimalId.value = selected.id }
					Spacer(Modifier.size(8.dp))
				}
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.spacedBy(8.dp),
				) {
					for (qtd in FB_GENERATE_OPTIONS) {
						OutlinedButton(
							modifier = Modifier.weight(1f),
							shape = RoundedCornerShape(4.dp),
							onClick = {
								fbHunchGenerate(
									modality = modality,
									generateAnimalDigitsSelected = generateAnimalDigits,
									fbAnimalSelected = fbAnimalSelected,
									context = context,
									hunchSize = hunchSize,
									maxHunches = maxHunches,
									model = model,
									fbBet = fbBet,
									qtd = qtd,
								)
								showHunchActions.value = false
							},
						) {
							Text("Gerar $qtd")
						}
					}
				}
				Spacer(Modifier.size(10.dp))
				FbHunchAction(
					"Colar palpites",
					"Usa os números que estiverem copiados",
				) {
					fbHunchPaste(
						clipboard = clipboard,
						context = context,
						hunchSize = hunchSize,
						modality = modality,
						maxHunches = maxHunches,
						model = model,
						fbBet = fbBet,
					)
					// Closed after pasting, like the generate buttons.
					showHunchActions.value = false
				}
			}
		}
	}

	Box(
		modifier = Modifier
			.fillMaxSize()
			.background(Color.White),
		contentAlignment = Alignment.TopStart,
	) {
		Column(modifier = Modifier.fillMaxSize()) {
			FbStepHeader(controller, 2)

			Column(modifier = Modifier
				.weight(1f)
				.fillMaxWidth())
			{
				Row(
					modifier = Modifier
						.fillMaxWidth()
						.background(Yellow100)
						.padding(horizontal = 15.dp, vertical = 10.dp),
					horizontalArrangement = Arrangement.SpaceBetween,
					verticalAlignment = Alignment.Top,
				) {
					Text(modality?.name ?: "Modalidade")
					// Uses the collected snapshot, so it matches the chips drawn below.
					Text("${fbHunches(fbBet).size} palpite(s)", fontWeight = FontWeight.SemiBold)
				}

				// The chip area takes the spare height of the upper half and scrolls inside it, so
				// a long list never pushes the input row away.
				FlowRow(
					modifier = Modifier
						.weight(1f)
						.fillMaxWidth()
						.padding(15.dp)
						.background(Gray200)
						.verticalScroll(rememberScrollState())
						.padding(8.dp),
					horizontalArrangement = Arrangement.spacedBy(8.dp),
					verticalArrangement = Arrangement.spacedBy(8.dp),
				) {
					for (hunch in fbHunches(fbBet)) {
						FbHunchChip(hunch) {
							fbHunchRemove(model, hunch)
						}
					}
				}

				Row(
					modifier = Modifier
						.fillMaxWidth()
						.padding(horizontal = 15.dp),
					horizontalArrangement = Arrangement.SpaceBetween,
					verticalAlignment = Alignment.CenterVertically,
				) {
					// Shows the raw typed digits, not the formatted form the hunch will take once
					// committed.
					Text(jbHunchInput.value, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
					Row(
						modifier = Modifier
							.background(Gray200)
							.clickable {
								// Opening the sheet only sets this flag; the sheet is composed at
								// the top when it is true.
								showHunchActions.value = true
							}
							.padding(horizontal = 12.dp, vertical = 8.dp),
						verticalAlignment = Alignment.CenterVertically,
					) {
						Icon(
							Icons.Default.MoreHoriz,
							contentDescription = "Mais opções",
							modifier = Modifier.size(20.dp),
						)
						Spacer(Modifier.size(6.dp))
						Text("OPÇÕES", fontWeight = FontWeight.SemiBold)
					}
				}

				Spacer(Modifier.size(10.dp))
			}

			// Both halves use weight 1f, so the keypad always gets the same height as the hunch
			// area.
			Column(modifier = Modifier
				.weight(1f)
				.fillMaxWidth())
			{
				// Every key goes through fbHunchKeyPress with the values computed in this
				// composition.
				NumericKeyboardComponent(
					showExtraKeys = true,
				) { item ->
					fbHunchKeyPress(
						jbHunchInput = jbHunchInput,
						hunchSize = hunchSize,
						modality = modality,
						maxHunches = maxHunches,
						context = context,
						model = model,
						fbBet = fbBet,
						minHunches = minHunches,
						controller = controller,
						previousGame = previousGame,
						value = item,
					)
				}
			}
		}
	}
}
