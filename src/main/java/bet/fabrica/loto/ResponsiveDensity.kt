package bet.fabrica.loto

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Scales a size given for a 360dp wide screen to the width of this one.
 */
@Composable
fun ResponsiveDensity(value: Int): Dp = (value * LocalConfiguration.current.screenWidthDp / 360f).dp
