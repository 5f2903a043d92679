// Replacement for the capturable library (served by no registry this build reaches): holds what
// the capturable content last drew and gives it as an image.
package dev.shreyaspatil.capturable.controller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer

class CaptureController(internal val layer: GraphicsLayer) {
    suspend fun capture(): ImageBitmap = layer.toImageBitmap()
}

@Composable
fun rememberCaptureController(): CaptureController {
    val layer = rememberGraphicsLayer()
    return remember(layer) { CaptureController(layer) }
}
