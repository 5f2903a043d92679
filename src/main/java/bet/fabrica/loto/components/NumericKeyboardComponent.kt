/*
 * Draws a touch keypad and turns both its taps and the host view's hardware key releases into
 * KeyboardItem values passed to one onKeyClick callback. A DisposableEffect gives the current
 * Android view focus and installs a key listener on it. That listener maps Delete, Enter and digit
 * keys to the same items the matching buttons send, and it is removed when the composable leaves
 * or the view changes. The layout is a full-size row: a 3-by-4 grid of digit, C and + keys on the
 * left three quarters, and a column of action keys on the right quarter, two of which appear only
 * when showExtraKeys is true.
 */
package bet.fabrica.loto.components

import android.view.KeyEvent
import android.view.View
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import bet.fabrica.loto.R
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Orange500

/**
 * showExtraKeys adds the random and last buttons to the right column. onKeyClick receives every
 * item, from buttons and hardware keys alike; its default does nothing, so the keypad still
 * renders but reports nothing unless a caller passes one.
 */
@Composable
fun NumericKeyboardComponent(
    showExtraKeys: Boolean = true,
    isEnabled: Boolean = false,
    onKeyClick: (KeyboardItem) -> Unit = {}
) {
    // LocalView is the Android view that hosts this composition. The key listener is attached to
    // it, so hardware keys reach this code only while that view holds focus.
    val currentView = LocalView.current
    // The key listener below is installed once, so it calls the latest onKeyClick through this
    // state, as the on-screen buttons do.
    val currentOnKeyClick by rememberUpdatedState(onKeyClick)

    // Регистрируем обработчик аппаратных клавиш
    DisposableEffect(currentView) {
        // The listener acts only on key release and returns false for the press, so presses go on
        // to other handlers. Only the releases it turns into a key are reported as handled, so
        // Back and the other keys still reach the activity.
        val listener = View.OnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_UP) return@OnKeyListener false

            // A release is sorted by key code first, so Delete and Enter are matched before any
            // character is read. The items they send are identical to those of the on-screen
            // backspace and confirm buttons, so a caller cannot tell which source produced an
            // item.
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    // Delete is matched by key code because it produces no printable character,
                    // and the unicodeChar path below would drop it.
                    currentOnKeyClick(KeyboardItem("backspace", "backspace"))
                    true // Событие обработано
                }

                KeyEvent.KEYCODE_ENTER -> {
                    // Enter sends the pair ("check", "confirm"), the one item whose two strings
                    // differ. It matches the confirm button exactly rather than repeating one
                    // string.
                    currentOnKeyClick(KeyboardItem("check", "confirm"))
                    true
                }

                else -> {
                    // Преобразуем hardware-код в символ; передаются только цифры
                    val char = event.unicodeChar.toChar()
                    // unicodeChar is 0 for keys that produce no character, and a one-character
                    // string parses only for '0' to '9'. Letters, signs and control keys give null,
                    // send nothing and are left unhandled.
                    val digit = char.toString().toIntOrNull()
                    // Only '0' to '9' give a non-null digit here, so the callback fires at most
                    // once per release.
                    if (digit != null) {
                        // The key string is rebuilt from the parsed Int, so the item always holds
                        // one ASCII digit. Example: releasing the 7 key gives unicodeChar 55, char
                        // '7', digit 7 and KeyboardItem("7", "7"), the same item the 7 button
                        // sends.
                        val key = digit.toString()
                        currentOnKeyClick(KeyboardItem(key, key))
                    }
                    // The return value mirrors whether an item was sent. True stops the release
                    // from going further, and false lets it pass on, as with the letter a, whose
                    // string "a" parses to null.
                    digit != null
                }
            }
        }
        // In touch mode a view cannot take focus unless it is focusable in touch mode, and without
        // focus the listener receives no key events. requestFocus then moves focus to this view
        // each time the effect starts.
        currentView.isFocusableInTouchMode = true
        currentView.requestFocus()
        // The effect is keyed on the view, so it runs again only when LocalView changes. The
        // lambda reads onKeyClick through currentOnKeyClick, so it is never stale.
        currentView.setOnKeyListener(listener)
        onDispose {
            // Disposal runs when the composable leaves the composition or the view changes. A view
            // holds a single OnKeyListener, so setting it replaced any earlier one on this view,
            // and null here leaves none rather than restoring what was there before.
            currentView.setOnKeyListener(null)
        }
    }

    // Основной контейнер с горизонтальным расположением сеток и специальных кнопок
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        verticalAlignment = Alignment.Top
    ) {
        // Левый блок: сетка с цифровой клавиатурой (75%)
        Column(
            modifier = Modifier
                .weight(0.75f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start
        ) {
            // Первая строка: 1, 2, 3
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each grid button takes weight 1 in a row that itself takes weight 1, so the
                // twelve keys form equal cells, three across and four down, inside the left 75
                // percent. canFocus = false means the button never becomes focused, so it cannot
                // take a hardware Enter or D-pad press as a click, and those keys are left to the
                // listener on the host view.
                Button(
                    onClick = { onKeyClick(KeyboardItem("1", "1")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("1") }
                Button(
                    onClick = { onKeyClick(KeyboardItem("2", "2")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("2") }
                Button(
                    onClick = { onKeyClick(KeyboardItem("3", "3")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("3") }
            }
            // Вторая строка: 4, 5, 6
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Rows two and three repeat the first row's layout exactly. A style change has to
                // be made in each of the twelve grid buttons separately.
                Button(
                    onClick = { onKeyClick(KeyboardItem("4", "4")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("4") }
                Button(
                    onClick = { onKeyClick(KeyboardItem("5", "5")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("5") }
                Button(
                    onClick = { onKeyClick(KeyboardItem("6", "6")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("6") }
            }
            // Третья строка: 7, 8, 9
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { onKeyClick(KeyboardItem("7", "7")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("7") }
                Button(
                    onClick = { onKeyClick(KeyboardItem("8", "8")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("8") }
                Button(
                    onClick = { onKeyClick(KeyboardItem("9", "9")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("9") }
            }
            // Четвёртая строка: C, 0, +
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // C and + are sent as ("C", "C") and ("+", "+") only from these buttons. The key
                // listener has no branch for them, and their characters fail to parse as digits.
                Button(
                    onClick = { onKeyClick(KeyboardItem("C", "C")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("C") }
                Button(
                    onClick = { onKeyClick(KeyboardItem("0", "0")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("0") }
                // Like every grid key, + carries the same string in both positions of its item.
                Button(
                    onClick = { onKeyClick(KeyboardItem("+", "+")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray200
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) { Text("+") }
            }
        }

        // Правый блок: специальные кнопки (25%)
        Column(
            modifier = Modifier.weight(0.25f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The right column's buttons split its height by weight. With extras, backspace,
            // random and last take 1 each and confirm takes 3, so confirm gets 3 of 6, half the
            // height. Without extras only 1 and 3 remain, so backspace gets a quarter and confirm
            // three quarters.
            Button(
                onClick = { onKeyClick(KeyboardItem("backspace", "backspace")) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .focusProperties { canFocus = false },
                shape = RoundedCornerShape(2.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Orange500
                ),
                border = BorderStroke(1.dp, Color.White)
            ) {
                // Backspace shows only an icon, so its content description is the label
                // accessibility services read for it.
                Icon(
                    painterResource(id = R.drawable.keyboard_backspace),
                    tint = Color.White,
                    contentDescription = "Backspace"
                )
            }
            // The two showExtraKeys checks test the same flag, so random and last always appear or
            // disappear together.
            if (showExtraKeys) {
                // Random is sent only from this button; the key listener has no hardware key that
                // produces it.
                Button(
                    onClick = { onKeyClick(KeyboardItem("random", "random")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(2.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray400
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) {
                    Icon(
                        painterResource(id = R.drawable.shuffle_keyboard),
                        contentDescription = "Shuffle",
                        tint = Color.White
                    )
                }
            }
            if (showExtraKeys) {
                // The last item likewise has no hardware equivalent and can be sent only while
                // showExtraKeys is true.
                Button(
                    onClick = { onKeyClick(KeyboardItem("last", "last")) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .focusProperties { canFocus = false },
                    shape = RoundedCornerShape(2.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Gray400
                    ),
                    border = BorderStroke(1.dp, Color.White)
                ) {
                    // Last uses the return-arrow drawable, and its description "Last" is the only
                    // label accessibility services read for it.
                    Icon(
                        painterResource(id = R.drawable.keyboard_return),
                        tint = Color.White,
                        contentDescription = "Last"
                    )
                }
            }
            // Confirm is always shown and takes weight 3 of the column. It sends the same
            // ("check", "confirm") item as hardware Enter.
            Button(
                onClick = { onKeyClick(KeyboardItem("check", "confirm")) },
                modifier = Modifier
                    .weight(3f)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(2.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Green600
                ),
                border = BorderStroke(1.dp, Color.White)
            ) {
                // The icon carries no text, so the description "Confirm" is what accessibility
                // services announce for this button.
                Icon(
                    painterResource(id = R.drawable.done_keyboard),
                    tint = Color.White,
                    contentDescription = "Confirm"
                )
            }
        }
    }
}
