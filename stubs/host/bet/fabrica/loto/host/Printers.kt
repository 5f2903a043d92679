// Printer stand-ins of the Android host (see HostApplication). The Sunmi and the Positivo
// printer services run in this process, bound with Robolectric's ShadowApplication, and write
// what they are asked to print, in order, on one shared paper: text as it is, columns in one
// line, an image as "[imagem WxH]", a paper feed as blank lines. Every device also has one paired
// Bluetooth printer, Robolectric's shadow socket, whose ESC/POS bytes are kept and read back as
// text on the same paper. printed() gives the paper of the run so far.
package bet.fabrica.loto.host

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.xcheng.printerservice.IPrinterCallback
import com.xcheng.printerservice.IPrinterService
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.nio.charset.Charset
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

object Printers {
    const val BLUETOOTH_NAME = "Impressora BT"
    const val BLUETOOTH_ADDRESS = "00:11:22:AA:BB:CC"
    private const val COLUMNS = 32
    private val paper = StringBuffer()
    private val escPos = ByteArrayOutputStream()

    /** What the host's printers printed since the app started. */
    fun printed(): String = synchronized(escPos) { paper.toString() + EscPosText.read(escPos.toByteArray()) }

    fun install(app: Application, printer: String) {
        paper.setLength(0)
        synchronized(escPos) { escPos.reset() }
        val host = shadowOf(app)
        // As on a device, unbinding a service does not report it disconnected.
        host.setUnbindServiceCallsOnServiceDisconnected(false)
        val sunmi = Intent(InnerPrinterManager.SERVICE_ACTION).setPackage(InnerPrinterManager.SERVICE_PACKAGE)
        val positivo = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        if (printer == "sunmi") {
            host.setComponentNameAndServiceForBindServiceForIntent(
                sunmi, ComponentName(InnerPrinterManager.SERVICE_PACKAGE, "woyou.aidlservice.jiuiv5.PrinterService"), SunmiDevice()
            )
        } else {
            host.declareActionUnbindable(InnerPrinterManager.SERVICE_ACTION)
        }
        if (printer == "positivo") {
            host.setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(positivo), positivo, PositivoDevice())
        } else {
            host.declareComponentUnbindable(positivo)
        }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = ShadowBluetoothDevice.newInstance(BLUETOOTH_ADDRESS)
        shadowOf(device).setName(BLUETOOTH_NAME)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        newSocket(device)
    }

    /**
     * Robolectric gives every RFCOMM connection of a run the same socket, which can't connect again
     * once closed: after each print (its flush) the printer gets a new one.
     */
    private fun newSocket(device: BluetoothDevice) {
        ShadowBluetoothDevice.reset()
        val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = synchronized(escPos) { escPos.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(escPos) { escPos.write(b, off, len) }
            override fun flush() = newSocket(device)
        })
    }

    private fun image(bitmap: Bitmap) = "[imagem ${bitmap.width}x${bitmap.height}]\n"

    /** Texts in equal columns of one line, each placed as its align says. */
    private fun columns(texts: List<String>, aligns: List<Any?>): String {
        val width = COLUMNS / texts.size.coerceAtLeast(1)
        return texts.mapIndexed { i, text ->
            when (aligns.getOrNull(i)) {
                "right" -> text.padStart(width)
                "center" -> text.padStart((width + text.length) / 2).padEnd(width)
                else -> text.padEnd(width)
            }
        }.joinToString("").trimEnd() + "\n"
    }

    /** The Sunmi printer service: text between enterPrinterBuffer and commitPrinterBuffer waits for the commit. */
    private class SunmiDevice : SunmiPrinterService.Stub() {
        private var buffer: StringBuilder? = null

        private fun print(text: String) {
            buffer?.append(text) ?: paper.append(text)
        }

        override fun printText(text: String, callback: InnerResultCallback?) = print(text)
        override fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) = print(image(bitmap))
        override fun lineWrap(lines: Int, callback: InnerResultCallback?) = print("\n".repeat(lines))
        override fun setAlignment(alignment: Int, callback: InnerResultCallback?) {}
        override fun setFontSize(size: Float, callback: InnerResultCallback?) {}
        override fun setPrinterStyle(key: Int, value: Int) {}

        override fun enterPrinterBuffer(clean: Boolean) {
            if (clean || buffer == null) buffer = StringBuilder()
        }

        override fun commitPrinterBuffer() {
            buffer?.let { paper.append(it) }
            buffer = null
        }
    }

    /** The Positivo printer service: each call prints at once and reports to its callback. */
    private class PositivoDevice : IPrinterService.Stub() {
        override fun printTextWithAttributes(text: String, attributes: Map<String, Any>?, callback: IPrinterCallback?) {
            paper.append(text)
            callback?.onComplete()
        }

        override fun printColumnsTextWithAttributes(texts: Array<String>, attributes: List<Map<String, Any>>, callback: IPrinterCallback?) {
            paper.append(columns(texts.toList(), attributes.map { it["align"] }))
            callback?.onComplete()
        }

        override fun printBitmap(bitmap: Bitmap, callback: IPrinterCallback?) {
            paper.append(image(bitmap))
            callback?.onComplete()
        }

        override fun printWrapPaper(lines: Int, callback: IPrinterCallback?) {
            paper.append("\n".repeat(lines))
            callback?.onComplete()
        }
    }

    /** ESC/POS bytes as the text they print: commands dropped, raster images as "[imagem WxH]". */
    private object EscPosText {
        private val charset = Charset.forName("windows-1252")

        fun read(bytes: ByteArray): String {
            val text = StringBuilder()
            val run = ByteArrayOutputStream()
            var i = 0
            fun flush() {
                text.append(String(run.toByteArray(), charset))
                run.reset()
            }
            while (i < bytes.size) {
                val b = bytes[i].toInt() and 0xFF
                val next = bytes.getOrElse(i + 1) { 0 }.toInt().toChar()
                when {
                    b == 0x1B && next == '@' -> i += 2
                    b == 0x1B && next == 'd' -> { flush(); text.append("\n".repeat(bytes[i + 2].toInt())); i += 3 }
                    b == 0x1B && next == 'J' -> { flush(); text.append("\n"); i += 3 }
                    b == 0x1B || (b == 0x1D && next == '!') -> i += 3
                    b == 0x1D && next == 'v' -> {
                        flush()
                        val at = { k: Int -> bytes[i + k].toInt() and 0xFF }
                        val rowBytes = at(4) + at(5) * 256
                        val rows = at(6) + at(7) * 256
                        text.append("[imagem ${rowBytes * 8}x$rows]\n")
                        i += 8 + rowBytes * rows
                    }
                    else -> { run.write(b); i++ }
                }
            }
            flush()
            return text.toString()
        }
    }
}
