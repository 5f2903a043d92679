/*
 * Named Compose colours for the app: greys, greens, red, yellow and orange, plus one for each
 * ticket status: pending, canceled, winner, lose and refused.
 */
package bet.fabrica.loto.ui.theme

import androidx.compose.ui.graphics.Color

val Gray100 = Color(0xFFF5F5F5)
val Gray200 = Color(0xFFEEEEEE)
val Gray400 = Color(0xFFBDBDBD)
val Green500 = Color(0xFF4CAF50)
val Green600 = Color(0xFF43A047)
val Red400 = Color(0xFFEF5350)
val Yellow100 = Color(0xFFFFF9C4)
val Orange500 = Color(0xFFFF9800)

// Ticket status colours
val ColorPending = Color(0xFFFFA000)
val ColorCanceled = Color(0xFF9E9E9E)
val ColorWinner = Color(0xFF2E7D32)
val ColorLose = Color(0xFFC62828)
val ColorRefused = Color(0xFF6D4C41)
