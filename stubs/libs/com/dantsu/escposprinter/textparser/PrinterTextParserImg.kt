// Replacement for DantSu's ESC/POS printer library (served by no registry this build reaches):
// an image as the ESC/POS raster command (GS v 0) that prints it, in hexadecimal, for an
// <img> tag. The image is scaled down to the paper's width and made black and white.
package com.dantsu.escposprinter.textparser

import android.graphics.Bitmap
import android.graphics.Color
import com.dantsu.escposprinter.EscPosPrinter

object PrinterTextParserImg {
    @JvmStatic
    fun bitmapToHexadecimalString(printer: EscPosPrinter, bitmap: Bitmap): String {
        val image = if (bitmap.width > printer.printerWidthPx) Bitmap.createScaledBitmap(
            bitmap, printer.printerWidthPx,
            (bitmap.height * printer.printerWidthPx / bitmap.width).coerceAtLeast(1), true
        ) else bitmap
        val rowBytes = (image.width + 7) / 8
        val bytes = ByteArray(8 + rowBytes * image.height)
        byteArrayOf(0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0, (rowBytes and 0xFF).toByte(), (rowBytes shr 8).toByte(),
            (image.height and 0xFF).toByte(), (image.height shr 8).toByte()).copyInto(bytes)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val pixel = image.getPixel(x, y)
            val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
            if (Color.alpha(pixel) > 127 && luminance < 128) {
                val index = 8 + y * rowBytes + x / 8
                bytes[index] = (bytes[index].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        return bytes.joinToString("") { "%02X".format(it) }
    }
}
