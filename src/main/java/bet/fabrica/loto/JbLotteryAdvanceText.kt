package bet.fabrica.loto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * RowScope receiver lets this fill a Row-based slot such as button content.
 */
internal val jbLotteryAdvanceText: @Composable RowScope.() -> Unit = {
    Text("AVANÇAR", color = Color.White, fontWeight = FontWeight.SemiBold)
}
