// The start command (see README): brings up the stub API server (unless one already listens on
// its port), runs MainActivity on the Android host here, Robolectric, lets its start-up checks
// settle and saves what the screen shows to target/screenshot.png.
package bet.fabrica.loto.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import bet.fabrica.loto.MainActivity
import bet.fabrica.loto.stubapi.StubServer
import java.io.File
import java.net.BindException
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = try {
        StubServer().start()
    } catch (e: BindException) {
        null
    }

    @Test
    fun start() {
        repeat(20) {
            Thread.sleep(250)
            rule.waitForIdle()
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server?.stop()
    }
}
