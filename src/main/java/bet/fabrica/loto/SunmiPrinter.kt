/*
 * Drives a Sunmi device's built-in printer and turns app data (tickets, cashier totals, results,
 * reports, payment receipts, regulation text) into formatted paper. The constructor binds to the
 * printer service, and the callback stores the service on connect and clears it on disconnect.
 * Every print method reaches the printer only through that nullable field, so calls made before
 * connection or after a disconnect print nothing. Receipt methods open a cleared buffer, send
 * alignment, font size and style commands between text lines, then commit. Free text and number
 * lists are wrapped to 32 columns, and Base64 logos are scaled to 384 px wide.
 */
package bet.fabrica.loto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The same context is used to bind in init and to release the binding in unbind.
 */
class SunmiPrinter(val context: Context) {

    /**
     * Null until onConnected delivers the service, and null again after onDisconnected. Every
     * printer call goes through ?. on this field, so while it is null the calls are skipped
     * without any error.
     */
    private var printerService: SunmiPrinterService? = null
    /**
     * Set from bindService's return value, then true on connect and false on disconnect or unbind.
     * It stops unbind from calling unBindService a second time.
     */
    private var isBound = false

    /**
     * The shown code writes printerService and isBound only here and in bind/unbind.
     */
    private val printerCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            printerService = service
            isBound = true
            Log.d("SunmiPrinter", "Serviço conectado")
        }

        override fun onDisconnected() {
            printerService = null
            isBound = false
            Log.d("SunmiPrinter", "Serviço desconectado")
        }
    }

    /**
     * Binding starts at construction, but printerService stays null until onConnected runs, so
     * prints issued before then are skipped.
     */
    init {
        bind()
    }

    private fun bind() {
        try {
            // If bindService throws, isBound stays false, so unbind later does nothing. A false
            // return means the same.
            isBound = InnerPrinterManager.getInstance().bindService(context, printerCallback)
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao conectar: ${e.message}")
        }
    }

    fun unbind() {
        // isBound is true once bindService has accepted the bind, so a bind that has not
        // connected yet is released here too.
        if (isBound) {
            InnerPrinterManager.getInstance().unBindService(context, printerCallback)
            isBound = false
        }
    }

    /**
     * Keeps the aspect ratio and truncates the height. A 768×200 bitmap gives a ratio of 0.5 and a
     * 384×100 result. A 385×101 bitmap at width 384 gives 101 × 0.9974 = 100.7, which becomes 100.
     */
    private fun resizeBitmap(bitmap: Bitmap, width: Int): Bitmap {
        val ratio = width.toFloat() / bitmap.width
        val height = (bitmap.height * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Splits on newlines and wraps each paragraph on its own, so an input newline always starts a
     * new line. Words are packed greedily. For "ab cd ef" at width 5, "ab" fits (0+2+1=3) and "cd"
     * fits (2+2+1=5), but "ef" does not (5+2+1=8), giving ["ab cd", "ef"]. A word longer than the
     * column stays whole on its own line. An empty paragraph yields no line, so blank input lines
     * disappear.
     */
    private fun wrapTextToColumn(text: String, columnWidth: Int): List<String> {

        return text
            .split("\n")
            .flatMap { paragraph ->
                val words = paragraph.split(" ")
                val lines = mutableListOf<String>()
                var currentLine = ""

                for (word in words) {
                    // Runs of spaces split into empty words of length 0. While there is room, each
                    // one adds a single space, so multi-space separators survive inside a line. A
                    // gap that falls at a break is dropped: an empty word reaching an empty
                    // currentLine leaves it empty, so the next line never starts with spaces.
                    if (currentLine.length + word.length + 1 <= columnWidth) {
                        currentLine += if (currentLine.isEmpty()) word else " $word"
                    } else {
                        // A first word as wide as the column starts no empty line before it.
                        if (currentLine.isNotEmpty()) lines.add(currentLine)
                        currentLine = word
                    }
                }

                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine)
                }

                lines
            }
    }

    /**
     * Sends the text straight to the service without a transaction buffer. If the service is null
     * or the call throws, nothing is printed and the caller gets no signal.
     */
    fun print(text: String) {
        Log.d("SunmiPrinter", "Imprimindo: $text")
        println(this.printerService)
        try {
            printerService?.printText("$text\n", null)
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir: ${e.message}")
        }
    }

    fun printReceipt(): Boolean {
        try {
            // Passing true clears whatever is still buffered, so content left by an earlier
            // transaction that never committed is not printed on this page.
            printerService?.enterPrinterBuffer(true)

            // Cabeçalho
            printerService?.setAlignment(1, null)
            printerService?.printText("================================\n", null)
            // Style key 1 is set to 1 only for the banner line and back to 0 right after, so later
            // text is unaffected. Each method here uses the same on/off pairing around emphasised
            // lines.
            printerService?.setPrinterStyle(1, 1)
            printerService?.setAlignment(0, null)
            printerService?.setFontSize(30f, null)
            printerService?.printText("IMPRESSORA CONECTADA\n", null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.setAlignment(1, null)
            printerService?.printText("================================\n", null)

            printerService?.lineWrap(2, null)  // Avança 2 linhas

            printerService?.commitPrinterBuffer()  // Imprime
            // True means no exception was thrown and the service was connected, so the page
            // reached the printer.
            return printerService != null
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir recibo: ${e.message}")
            return false
        }
    }

    /**
     * A null settings object returns before the buffer is opened, so nothing is printed and
     * nothing is thrown.
     */
    fun printRegulation(setting: AppSettings?, regulation: String) {

        if (setting == null) {
            Log.d("SunmiPrinter", "without settings on regulation")
            return
        }

        try {

            printerService?.enterPrinterBuffer(true)

            // Logo
            if (setting.logo_printer_content.isNotBlank()) {
                // Invalid Base64 throws here, and the outer catch drops the whole page before
                // commit. Bytes that are not an image only make decodeByteArray return null, which
                // skips the logo.
                val logoBytes = Base64.decode(setting.logo_printer_content, Base64.DEFAULT)
                val originalBitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size)

                if (originalBitmap != null) {
                    val resizedBitmap =
                        resizeBitmap(originalBitmap, 384)
                    printerService?.printBitmap(resizedBitmap, null)
                    printerService?.lineWrap(1, null)
                }
            }

            // Uses the device's current time and default locale, with two-digit day, month and
            // year plus 24-hour time.
            val dateFormatter = SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault())
            val subtitle = dateFormatter.format(Date())

            printerService?.setAlignment(0, null)
            printerService?.setFontSize(22f, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.printText("$subtitle\n\n", null)
            printerService?.setPrinterStyle(1, 0)

            // Wrapped to the same 32-column width that every wrapped block in this class uses.
            val wrappedRegulation = wrapTextToColumn(regulation, 32)

            wrappedRegulation.forEach { line ->
                printerService?.printText("$line\n", null)
            }

            // The page reaches paper only at commitPrinterBuffer. An exception before this line
            // leaves it unprinted.
            printerService?.lineWrap(3, null)
            printerService?.commitPrinterBuffer()

        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir regulation: ${e.message}")
        }
    }

    /**
     * A type of "loto" selects the LOTERIA title and the loto_* fields. Any other string prints
     * TRADICIONAL with the traditional_* fields. Returns true whenever nothing throws, including
     * when printerService is null.
     */
    fun printCashier(cashier: Cashier, type: String): Boolean {
        try {
            printerService?.enterPrinterBuffer(true)
            var modality = "TRADICIONAL"

            if (type == "loto") {
                modality = "LOTERIA"
            }

            val dateFormatter = SimpleDateFormat("dd/MM/yy HH:mm", java.util.Locale.getDefault())

            val subtitle = dateFormatter.format(Date())

            // Título
            printerService?.setFontSize(30f, null)
            printerService?.setAlignment(1, null)
            // Each printText uses the size most recently set, so this rule prints at 22 and the
            // title at the 30 set just after it. The size at 187 is replaced before any text is
            // printed.
            printerService?.setFontSize(22f, null)
            printerService?.printText("================================\n", null)
            printerService?.setFontSize(30f, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.setAlignment(0, null)
            printerService?.printText("CAIXA: ${modality}\n", null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.setAlignment(0, null)
            printerService?.printText("PONTO: ${cashier.username}\n", null)
            printerService?.setAlignment(0, null)
            printerService?.printText("$subtitle\n", null)
            printerService?.setAlignment(1, null)
            printerService?.setFontSize(22f, null)
            // Dashed and equals rules are always printed at 22, and the size returns to 30 for the
            // text that follows.
            printerService?.printText("--------------------------------\n", null)
            printerService?.setFontSize(30f, null)

            printerService?.lineWrap(1, null)

            if (type == "loto") {
                printerService?.setAlignment(0, null)
                printerService?.printText("Entrada.....:   ${formatCurrency(cashier.loto_entries.toFloat())}\n", null)
                printerService?.printText("Em aberto...:   ${formatCurrency(cashier.loto_opened_entries.toFloat())}\n", null)
                printerService?.printText("Saida.......:   ${formatCurrency(cashier.loto_outputs.toFloat())}\n", null)
                printerService?.printText("Comissao....:   ${formatCurrency(cashier.loto_commission.toFloat())}\n", null)
                printerService?.printText("Lancamento..:   ${formatCurrency(cashier.loto_releases.toFloat())}\n", null)
                printerService?.lineWrap(1, null)
                // Emphasis is switched on only for the Total line. It is switched off once, after
                // both branches.
                printerService?.setPrinterStyle(1, 1)
                printerService?.printText("Total.......:  ${formatCurrency(cashier.loto_total.toFloat())}\n", null)
            } else {
                printerService?.setAlignment(0, null)
                printerService?.printText("Entrada.....:   ${formatCurrency(cashier.traditional_entries.toFloat())}\n", null)
                printerService?.printText("Em aberto...:   ${formatCurrency(cashier.traditional_opened_entries.toFloat())}\n", null)
                printerService?.printText("Saida.......:   ${formatCurrency(cashier.traditional_outputs.toFloat())}\n", null)
                printerService?.printText("Comissao....:   ${formatCurrency(cashier.traditional_commission.toFloat())}\n", null)
                printerService?.printText("Lancamento..:   ${formatCurrency(cashier.traditional_releases.toFloat())}\n", null)
                printerService?.lineWrap(1, null)
                printerService?.setPrinterStyle(1, 1)
                printerService?.printText("Total.......:  ${formatCurrency(cashier.traditional_total.toFloat())}\n", null)
            }
            printerService?.setPrinterStyle(1, 0)

            // Marca de fim
            printerService?.lineWrap(2, null)
            printerService?.commitPrinterBuffer()

            return true
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir recibo: ${e.message}")
            return false
        }
    }

    /**
     * Same layout as printCashier, but the title comes from cashier.option and the period comes
     * from the display strings in place of the current time. There is no "Em aberto" line.
     */
    fun printCashierPeriod(cashier: CashierReportResponse): Boolean {
        try {
            printerService?.enterPrinterBuffer(true)

            // Título
            printerService?.setFontSize(30f, null)
            printerService?.setAlignment(1, null)
            printerService?.setFontSize(22f, null)
            printerService?.printText("================================\n", null)
            printerService?.setFontSize(30f, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.setAlignment(0, null)
            printerService?.printText("CAIXA: ${cashier.option}\n", null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.setAlignment(0, null)
            printerService?.printText("PONTO: ${cashier.username}\n", null)
            printerService?.setAlignment(0, null)
            printerService?.printText("DE: ${cashier.from_display}\n", null)
            printerService?.printText("ATE: ${cashier.to_display}\n", null)
            printerService?.setAlignment(1, null)
            printerService?.setFontSize(22f, null)
            printerService?.printText("--------------------------------\n", null)
            printerService?.setFontSize(30f, null)

            printerService?.lineWrap(1, null)

            printerService?.setAlignment(0, null)
            printerService?.printText("Entrada.....:   ${formatCurrency(cashier.entries.toFloat())}\n", null)
            printerService?.printText("Saida.......:   ${formatCurrency(cashier.outputs.toFloat())}\n", null)
            printerService?.printText("Comissao....:   ${formatCurrency(cashier.comission.toFloat())}\n", null)
            printerService?.printText("Lancamento..:   ${formatCurrency(cashier.release.toFloat())}\n", null)
            printerService?.lineWrap(1, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.printText("Total.......:  ${formatCurrency(cashier.total.toFloat())}\n", null)
            printerService?.setPrinterStyle(1, 0)

            // Marca de fim
            printerService?.lineWrap(2, null)
            printerService?.commitPrinterBuffer()

            return true
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir recibo: ${e.message}")
            return false
        }
    }

    fun printResult(result: ResultItem): Boolean {
        try {
            printerService?.enterPrinterBuffer(true)

            // Título
            printerService?.setAlignment(1, null)
            printerService?.printText("================================\n", null)
            printerService?.setFontSize(30f, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.setAlignment(0, null)
            printerService?.printText("${result.label}\n", null)
            printerService?.setPrinterStyle(1, 0)
            // The subtitle prints only when it is longer than two characters, so an empty or
            // two-character subtitle is left out.
            if (result.subtitle.length > 2) {
                printerService?.setAlignment(0, null)
                printerService?.printText("${result.subtitle}\n", null)
            }

            printerService?.lineWrap(1, null)

            // Only the "traditional" modality lists its items. Any other modality gets just the
            // header and spacing.
            if (result.modality == "traditional") {
                result.items.forEach { item ->
                    printerService?.setAlignment(0, null)
                    printerService?.printText("${item.position} ${item.result} - ${item.detail}\n", null)
                }
            }
            // Marca de fim
            printerService?.lineWrap(2, null)
            printerService?.commitPrinterBuffer()

            return true
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir recibo: ${e.message}")
            return false
        }
    }

    /**
     * One buffered transaction holds the logo, ticket header, a block per hunch, the optional gift
     * number, the total and the optional footer. As in printRegulation, invalid Base64 in the logo
     * aborts the whole page through the outer catch.
     */
    fun printJbPule(ticket: JbTicket, settings: AppSettings): Boolean {
        try {
            printerService?.enterPrinterBuffer(true)

            // Logo
            if (settings.logo_printer_content.isNotBlank()) {
                val logoBytes = Base64.decode(settings.logo_printer_content, Base64.DEFAULT)
                val originalBitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.size)

                if (originalBitmap != null) {
                    val resizedBitmap =
                        resizeBitmap(originalBitmap, 384)
                    printerService?.printBitmap(resizedBitmap, null)
                    printerService?.lineWrap(1, null)
                }
            }

            printerService?.setFontSize(30f, null)
            printerService?.setAlignment(0, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.printText("BILHETE: ${ticket.coupon}\n", null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.printText("EMITIDO: ${formatDateTimeMin(ticket.created_at)}\n", null)
            printerService?.printText("PONTO..: ${ticket.seller_name}\n", null)
            printerService?.printText("CLIENTE: ${ticket.client_name}\n", null)
            printerService?.setFontSize(22f, null)
            printerService?.printText("================================\n", null)
            printerService?.setFontSize(30f, null)
            printerService?.printText("TRADICIONAL\n", null)

            ticket.hunches.forEach { hunch ->

                val wrappedLines: List<String> =
                    wrapTextToColumn(hunch.hunches.joinToString("   "), 32)

                printerService?.setFontSize(22f, null)
                printerService?.printText("--------------------------------\n", null)
                printerService?.setFontSize(30f, null)
                // The lottery name and market are printed in upper case. Each hunch carries its
                // own lottery, date and extraction.
                printerService?.printText(hunch.lottery.uppercase() + "\n", null)
                printerService?.printText("${formatDate(hunch.date)} ${hunch.extraction}\n", null)
                printerService?.setPrinterStyle(1, 1)
                printerService?.printText(hunch.market.uppercase() + "\n", null)
                printerService?.setPrinterStyle(1, 0)

                // Each wrapped line gets its own emphasis on/off pair, so the style never stays on
                // past the number lines.
                wrappedLines.forEach { line ->
                    printerService?.setPrinterStyle(1, 1)
                    printerService?.printText("$line\n", null)
                    printerService?.setPrinterStyle(1, 0)
                }

                printerService?.printText("${hunch.awards} a ${formatCurrency(hunch.unit_amount.toFloat())} = ${formatCurrency(hunch.bet_amount.toFloat())}\n", null)
            }

            // Printed only when gift_number is non-null and not blank, so an empty string counts
            // as absent.
            ticket.gift_number?.takeIf { it.isNotBlank() }?.let { gift ->
                printerService?.setFontSize(22f, null)
                printerService?.printText("--------------------------------\n", null)
                printerService?.setFontSize(30f, null)
                printerService?.printText("MILHAR BRINDE 1/1\n", null)
                printerService?.setPrinterStyle(1, 1)
                printerService?.printText("$gift\n", null)
                printerService?.setPrinterStyle(1, 0)
            }

            printerService?.setFontSize(22f, null)
            printerService?.printText("--------------------------------\n", null)
            printerService?.setFontSize(30f, null)
            // The ticket total is ticket.bet_amount as given, not a sum of the hunch amounts
            // printed above.
            printerService?.printText("TOTAL: R$ ${formatCurrency(ticket.bet_amount.toFloat())}\n", null)
            printerService?.setFontSize(22f, null)

            // A blank footer prints nothing, not even the spacing line before it.
            if (settings.traditional_footer.isNotBlank()) {
                printerService?.lineWrap(1, null)
                val footerWrapped: List<String> =
                    wrapTextToColumn(settings.traditional_footer, 32)
                footerWrapped.forEach { line ->
                    printerService?.printText("$line\n", null)
                }
            }

            printerService?.lineWrap(4, null)
            printerService?.commitPrinterBuffer()

            return true
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir recibo: ${e.message}")
            return false
        }
    }

    /**
     * Returns Unit, so callers cannot tell whether anything printed. The logo decode is inside
     * runCatching, so invalid Base64 only skips the logo and the ticket still prints.
     */
    fun printLotoTicket(ticket: LotoTicket, settings: AppSettings) {
        try {

            printerService?.enterPrinterBuffer(true)

            // Logo
            settings.logo_printer_content
                .takeIf { it.isNotBlank() }
                ?.let { base64 ->
                    runCatching {
                        val bytes = Base64.decode(base64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }.getOrNull()?.let { original ->

                        val resized = resizeBitmap(original, 384)
                        printerService?.printBitmap(resized, null)
                        printerService?.lineWrap(1, null)
                    }
                }

            printerService?.setAlignment(0, null)
            printerService?.setFontSize(30f, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.printText("BILHETE: ${ticket.coupon}\n", null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.printText("EMITIDO: ${formatDateTimeMin(ticket.created_at)}\n", null)
            printerService?.printText("PONTO..: ${ticket.seller_name}\n", null)
            printerService?.printText("CLIENTE: ${ticket.client_name}\n", null)
            printerService?.setFontSize(22f, null)
            printerService?.printText("================================\n", null)
            printerService?.setFontSize(30f, null)
            // The lottery name is printed once for the whole ticket, unlike printJbPule, where
            // each hunch prints its own.
            printerService?.printText("${ticket.lottery}\n", null)

            ticket.hunches.forEach { hunch ->
                printerService?.setFontSize(22f, null)
                printerService?.printText("--------------------------------\n", null)
                printerService?.setFontSize(30f, null)

                // A loto_id of "2p500" shows only the extraction time. Every other loto_id prints
                // the contest number first.
                if (hunch.loto_id == "2p500") {
                    printerService?.printText("EXTRACAO: ${formatDateTimeMin(hunch.contest_datetime)}\n", null)
                } else {
                    printerService?.printText("CONCURSO: ${hunch.contest}\n", null)
                    printerService?.printText("EXTRACAO: ${formatDateTimeMin(hunch.contest_datetime)}\n", null)
                }

                // Needs at least two selections: index 0 prints as PRETA and index 1 as VERMELHA.
                // With fewer, the index throws, the outer catch logs it and the page is never
                // committed. Selections after the second are not printed.
                if (hunch.use_black_red) {
                    printerService?.setPrinterStyle(1, 1)
                    printerService?.printText("PRETA...: ${hunch.selections[0]}\n", null)
                    printerService?.printText("VERMELHA: ${hunch.selections[1]}\n", null)
                    printerService?.setPrinterStyle(1, 0)
                    printerService?.printText("VALOR: R$ ${formatCurrency(hunch.bet_amount.toFloat())}\n", null)
                } else {
                    // Joined with two spaces. Eight two-digit numbers take 2 + 7×4 = 30 columns on
                    // one line. A ninth does not fit (31+2+1 = 34), so it starts the next line,
                    // and the first line keeps one trailing space.
                    val wrappedLines: List<String> =
                        wrapTextToColumn(hunch.selections.joinToString("  "), 32)

                    wrappedLines.forEach { line ->
                        printerService?.setPrinterStyle(1, 1)
                        printerService?.printText("$line\n", null)
                        printerService?.setPrinterStyle(1, 0)
                    }

                    printerService?.printText("VALOR: R$ ${formatCurrency(hunch.bet_amount.toFloat())}\n", null)
                }
            }

            // Total
            printerService?.setFontSize(22f, null)
            printerService?.printText("--------------------------------\n", null)
            printerService?.setFontSize(30f, null)
            printerService?.printText("TOTAL: R$ ${formatCurrency(ticket.bet_amount.toFloat())}\n", null)
            printerService?.setFontSize(22f, null)
            printerService?.setPrinterStyle(1, 0)

            // The footer, and the feed before it, print only when loto_footer is not blank.
            settings.loto_footer
                .takeIf { it.isNotBlank() }
                ?.let { footer ->

                    printerService?.lineWrap(1, null)

                    wrapTextToColumn(footer, 32)
                        .forEach { line ->
                            printerService?.printText("$line\n", null)
                        }
                }

            printerService?.lineWrap(4, null)
            printerService?.commitPrinterBuffer()

        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir loto ticket: ${e.message}")
        }
    }

    /**
     * A null option, username or date prints as an empty string. A null data list prints no rows,
     * and a null total or generated-at value leaves out that block. Returns true unless something
     * throws.
     */
    fun printSalesReport(report: SalesReportResponse): Boolean {
        try {
            printerService?.enterPrinterBuffer(true)

            printerService?.setAlignment(1, null)
            printerService?.setFontSize(22f, null)
            printerService?.printText("================================\n", null)
            printerService?.setAlignment(0, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.printText(PrintFormat.sanitize("VENDAS: ${(report.option ?: "").uppercase()}\n"), null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.printText(PrintFormat.sanitize("PONTO: ${report.username ?: ""}\n"), null)
            printerService?.printText("DE: ${report.from_display ?: ""}\n", null)
            printerService?.printText("ATE: ${report.to_display ?: ""}\n", null)
            printerService?.printText("--------------------------------\n", null)
            // Header for the three amount columns that each row prints under its label.
            printerService?.printText(PrintFormat.salesColumns("ENTRADAS", "COMISSAO", "SAIDAS") + "\n", null)

            // Each row prints its label, then its three amounts in columns.
            report.data?.forEach { row ->
                printerService?.printText(PrintFormat.sanitize("${row.label ?: ""}\n"), null)
                printerService?.printText(PrintFormat.salesAmountColumns(row.entries, row.comission, row.outputs) + "\n", null)
            }

            report.total?.let { total ->
                printerService?.printText("--------------------------------\n", null)
                printerService?.setPrinterStyle(1, 1)
                printerService?.printText("TOTAL\n", null)
                // The total reads commission_amount, while rows read comission. Both go into the
                // middle column.
                printerService?.printText(PrintFormat.salesAmountColumns(total.entries, total.commission_amount, total.outputs) + "\n", null)
                printerService?.setPrinterStyle(1, 0)
            }
            report.human_generated_at?.let {
                printerService?.printText("Gerado em $it\n", null)
            }

            printerService?.lineWrap(3, null)
            printerService?.commitPrinterBuffer()

            return true
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir relatorio de vendas: ${e.message}")
            return false
        }
    }

    /**
     * printedAt is printed as given on the IMPRESSAO line, so its format is the caller's. The
     * whole page uses font size 24, and the logo is handled with runCatching as in
     * printLotoTicket.
     */
    fun printPrizeRedeem(redeem: PrizeRedeem, settings: AppSettings, printedAt: String): Boolean {
        try {
            printerService?.enterPrinterBuffer(true)

            settings.logo_printer_content
                .takeIf { it.isNotBlank() }
                ?.let { base64 ->
                    runCatching {
                        val bytes = Base64.decode(base64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }.getOrNull()?.let { original ->
                        printerService?.printBitmap(resizeBitmap(original, 384), null)
                        printerService?.lineWrap(1, null)
                    }
                }

            printerService?.setAlignment(0, null)
            printerService?.setFontSize(24f, null)
            printerService?.setPrinterStyle(1, 1)
            printerService?.printText("COMPROVANTE DE PAGAMENTO\n", null)
            printerService?.printText("BILHETE: ${redeem.coupon}\n", null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.printText(PrintFormat.sanitize("PONTO..: ${redeem.seller_name}\n"), null)
            printerService?.printText(PrintFormat.sanitize("CLIENTE: ${redeem.client_name}\n"), null)
            printerService?.printText("DATA REALIZACAO: ${redeem.created_date}\n", null)
            printerService?.printText("HORA REALIZACAO: ${redeem.created_time}\n", null)

            // Labels are chosen once from redeem.modality and reused for every line. labels.size
            // goes to prizeRedeemLabel with each of the four labels.
            val labels = prizeRedeemLabels(redeem.modality)
            // One block per line, each preceded by a rule. An empty lines list prints only the
            // header, the total and the print time.
            redeem.lines.forEach { line ->
                printerService?.printText("--------------------------------\n", null)
                printerService?.printText(PrintFormat.sanitize(prizeRedeemLabel(labels.extraction, labels.size) + "${line.extraction}\n"), null)
                printerService?.printText(PrintFormat.sanitize(prizeRedeemLabel(labels.market, labels.size) + "${line.market}\n"), null)
                printerService?.printText(prizeRedeemLabel(labels.pick, labels.size) + "${line.pick}\n", null)
                printerService?.printText(prizeRedeemLabel(labels.amount, labels.size) + "R$ ${formatCurrency(line.amount)}\n", null)
            }

            printerService?.printText("--------------------------------\n", null)
            printerService?.setPrinterStyle(1, 1)
            // The total is redeem.total as given, not a sum of the line amounts printed above.
            printerService?.printText("TOTAL: R$ ${formatCurrency(redeem.total)}\n", null)
            printerService?.setPrinterStyle(1, 0)
            printerService?.printText("IMPRESSAO: $printedAt\n", null)

            // Four feeds before commit. This is the same count the ticket methods use, more than
            // the two or three in the report methods.
            printerService?.lineWrap(4, null)
            printerService?.commitPrinterBuffer()

            return true
        } catch (e: Exception) {
            Log.e("SunmiPrinter", "Erro ao imprimir comprovante: ${e.message}")
            return false
        }
    }
}
