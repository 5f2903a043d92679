// Replacement for DantSu's ESC/POS printer library (served by no registry this build reaches):
// turns formatted text into ESC/POS commands and sends them to the printer. Each line starts
// with [L], [C] or [R] (left, centre, right; several on one line split it into columns) and may
// hold <b>, <u>, <font size='normal|wide|tall|big'> and <img>hex</img> (an image as
// PrinterTextParserImg gives it).
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import com.dantsu.escposprinter.exceptions.EscPosEncodingException
import com.dantsu.escposprinter.exceptions.EscPosParserException
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

class EscPosPrinter @Throws(EscPosConnectionException::class) constructor(
    connection: BluetoothConnection?,
    printerDpi: Int,
    printerWidthMM: Float,
    val printerNbrCharactersPerLine: Int,
    private val charsetEncoding: EscPosCharsetEncoding
) {
    /**
     * A null connection throws here. The library's constructor accepts null and then keeps no
     * printer connection.
     */
    private var connection: BluetoothConnection? =
        connection?.connect() ?: throw EscPosConnectionException("Impressora Bluetooth não encontrada")
    val printerWidthPx: Int = (printerWidthMM * printerDpi / 25.4f).toInt()
    private val feedDots = 20 * printerDpi / 25 // about 20 mm of paper after each print

    @Throws(
        EscPosConnectionException::class, EscPosParserException::class,
        EscPosEncodingException::class, EscPosBarcodeException::class
    )
    fun printFormattedText(text: String): EscPosPrinter {
        val charset = try {
            Charset.forName(charsetEncoding.name)
        } catch (e: Exception) {
            throw EscPosEncodingException("Codificação desconhecida: ${charsetEncoding.name}")
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(ESC, '@'.code.toByte(), ESC, 't'.code.toByte(), charsetEncoding.command.toByte()))
        text.removeSuffix("\n").split("\n").forEach { printLine(it, charset, out) }
        out.write(byteArrayOf(ESC, 'J'.code.toByte(), feedDots.coerceAtMost(255).toByte()))
        // After disconnectPrinter this throws. The library's printFormattedText instead returns
        // without printing when it has no connection.
        val conn = connection ?: throw EscPosConnectionException("Impressora desconectada")
        conn.write(out.toByteArray())
        conn.send()
        return this
    }

    fun disconnectPrinter() {
        connection?.disconnect()
        connection = null
    }

    private fun printLine(line: String, charset: Charset, out: ByteArrayOutputStream) {
        val columns = COLUMN.findAll(line).toList()
        val head = line.substring(0, columns.firstOrNull()?.range?.first ?: line.length)
        val parts = (if (head.isNotEmpty() || columns.isEmpty()) listOf("L" to head) else emptyList()) +
            columns.mapIndexed { i, m ->
                m.groupValues[1] to line.substring(m.range.last + 1, columns.getOrNull(i + 1)?.range?.first ?: line.length)
            }
        IMAGE.find(line)?.let { image ->
            val bytes = try {
                image.groupValues[1].chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            } catch (e: NumberFormatException) {
                throw EscPosParserException("Imagem inválida")
            }
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), ALIGN.getValue(parts.last().first)))
            out.write(bytes)
            out.write(byteArrayOf(ESC, 'a'.code.toByte(), 0, LF))
            return
        }
        val slot = printerNbrCharactersPerLine / parts.size
        parts.forEachIndexed { i, (align, content) ->
            val width = if (i == parts.lastIndex) printerNbrCharactersPerLine - slot * i else slot
            val free = (width - visibleWidth(content)).coerceAtLeast(0)
            val before = when (align) { "C" -> free / 2; "R" -> free; else -> 0 }
            out.write(" ".repeat(before).toByteArray(charset))
            printStyled(content, charset, out)
            if (i < parts.lastIndex) out.write(" ".repeat(free - before).toByteArray(charset))
        }
        out.write(byteArrayOf(ESC, 'E'.code.toByte(), 0, ESC, '-'.code.toByte(), 0, GS, '!'.code.toByte(), 0, LF))
    }

    private fun printStyled(content: String, charset: Charset, out: ByteArrayOutputStream) {
        var at = 0
        for (tag in TAG.findAll(content)) {
            out.write(content.substring(at, tag.range.first).toByteArray(charset))
            at = tag.range.last + 1
            val on: Byte = if (tag.groupValues[1] == "/") 0 else 1
            when (tag.groupValues[2]) {
                "b" -> out.write(byteArrayOf(ESC, 'E'.code.toByte(), on))
                "u" -> out.write(byteArrayOf(ESC, '-'.code.toByte(), on))
                else -> out.write(byteArrayOf(GS, '!'.code.toByte(), if (on == 0.toByte()) 0 else fontSize(tag.groupValues[3])))
            }
        }
        out.write(content.substring(at).toByteArray(charset))
    }

    /** Columns a text takes: wide and big fonts print each character twice as wide. */
    private fun visibleWidth(content: String): Int {
        var width = 0
        var factor = 1
        var at = 0
        for (tag in TAG.findAll(content)) {
            width += (tag.range.first - at) * factor
            at = tag.range.last + 1
            if (tag.groupValues[2] == "font") {
                val size = fontSize(tag.groupValues[3]).toInt()
                factor = if (tag.groupValues[1] != "/" && size and 0x10 != 0) 2 else 1
            }
        }
        return width + (content.length - at) * factor
    }

    private fun fontSize(attributes: String): Byte = when (SIZE.find(attributes)?.groupValues?.get(1)) {
        "wide" -> 0x10
        "tall" -> 0x01
        "big" -> 0x11
        else -> 0x00
    }

    private companion object {
        const val ESC: Byte = 0x1B
        const val GS: Byte = 0x1D
        const val LF: Byte = 0x0A
        val ALIGN = mapOf<String, Byte>("L" to 0, "C" to 1, "R" to 2)
        val COLUMN = Regex("\\[([LCR])]")
        val IMAGE = Regex("<img>([0-9A-Fa-f]*)</img>")
        /**
         * Only b, u and font tags are parsed, and a font's color attribute is ignored. The library
         * also handles barcode and qrcode tags: here they print as plain text, and
         * EscPosBarcodeException is never thrown.
         */
        val TAG = Regex("<(/?)(b|u|font)([^>]*)>")
        val SIZE = Regex("size=['\"]?(\\w+)")
    }
}
