// Replacement for the capturable library (served by no registry this build reaches): the content
// of a composable marked with capturable(controller) is recorded as it draws, so that the
// controller can turn it into an image.
package dev.shreyaspatil.capturable

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import dev.shreyaspatil.capturable.controller.CaptureController

fun Modifier.capturable(controller: CaptureController): Modifier = drawWithContent {
    val layer = controller.layer
    layer.record { this@drawWithContent.drawContent() }
    drawLayer(layer)
}
