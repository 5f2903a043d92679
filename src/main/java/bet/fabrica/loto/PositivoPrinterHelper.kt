/*
 * Sends receipts, tickets and reports to a printer that is reached through the bound
 * IPrinterService, using one bind for each print job. Each public print method builds an explicit
 * intent to the printer service component, creates a fresh ServiceConnection and calls
 * bindService. The whole job then runs inside onServiceConnected, which stores the proxy in the
 * shared printerService field, issues the bitmap, text, column and paper calls in order, and
 * unbinds in its finally block. Because the work happens in that callback, every method except
 * printSalesReport returns before anything prints and reports failures only to the log, while
 * printSalesReport waits on a latch and returns a PrinterResult. resizeBitmap scales the optional
 * logo, and wrapTextToColumn breaks long pick lists into lines before they are sent.
 */
package bet.fabrica.loto

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.IBinder
import android.util.Base64
import android.util.Log
import com.xcheng.printerservice.IPrinterCallback
import com.xcheng.printerservice.IPrinterService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds only the context used to bind and unbind. Each print job creates its own connection
 * object, so several jobs can be bound at the same time, and each one writes its proxy into
 * printerService.
 */
class PositivoPrinterHelper(private val context: Context) {

    /**
     * Holds the last proxy delivered by any connection. It is set at the start of
     * onServiceConnected and cleared only by onServiceDisconnected, which Android calls when the
     * service process is lost, not after this class calls unbindService. The print steps read it
     * through ?., so a null proxy turns each print call into a no-op instead of an exception.
     */
    private var printerService: IPrinterService? = null

    /**
     * Listener the service can report to: onComplete and onException write to the log under the
     * "Printer" tag.
     */
    private val callback = object : IPrinterCallback.Stub() {
        override fun onComplete() {
            Log.d("Printer", "Impressão concluída.")
        }

        override fun onException(code: Int, msg: String) {
            Log.e("Printer", "Erro na impressão: $code - $msg")
        }

        // Both progress reports are ignored.
        override fun onLength(cur: Long, total: Long) {}
        override fun onRealLength(cur: Double, total: Double) {}
    }

    /**
     * Scales in proportion to the given width, deriving the height from the same ratio and
     * truncating it toward zero, and it enlarges smaller images too. For example, a 576×200 logo
     * at target 384 gives a ratio of 0.6667 and a height of 133 (133.33 truncated), and a 192×100
     * logo gives a ratio of 2.0 and 384×200. The last argument turns filtering on.
     */
    private fun resizeBitmap(original: Bitmap, targetWidth: Int): Bitmap {
        val ratio = targetWidth.toFloat() / original.width
        val targetHeight = (original.height * ratio).toInt()
        return Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true)
    }

    /**
     * Greedy word wrap in which each paragraph, split on newlines, is wrapped on its own. Words
     * join the current line while they fit in maxWidth, counting one space per word. Callers join
     * picks with two spaces, so splitting on one space yields empty tokens between picks, and each
     * one appends a single space, which keeps the double gap. Example with maxWidth 25 and "1234
     * 5678  9012  3456  7890": the line reaches 23 characters after the fifth separator token,
     * then "7890" needs 23+4+1=28 and starts a new line, and the trailing space stays on the first
     * line.
     */
    private fun wrapTextToColumn(text: String, maxWidth: Int): List<String> {
        val paragraphs = text.split("\n")
        val lines = mutableListOf<String>()

        for (paragraph in paragraphs) {
            val words = paragraph.split(" ")
            var currentLine = ""
            for (word in words) {
                // The +1 is counted even while the line is still empty, so a first word fits only
                // if it is at most maxWidth-1 characters long.
                if (currentLine.length + word.length + 1 <= maxWidth) {
                    currentLine += if (currentLine.isEmpty()) word else " $word"
                } else {
                    // Flushes the full line and starts the next one with the word that did not
                    // fit. A word is never split, so a word longer than maxWidth still prints on
                    // one line of its own.
                    lines.add(currentLine)
                    currentLine = word
                }
            }
            // A blank paragraph, from consecutive newlines or one made only of spaces, leaves
            // currentLine empty and adds nothing, so blank lines are dropped from the output.
            if (currentLine.isNotEmpty()) {
                lines.add(currentLine)
            }
        }
        return lines
    }

    /**
     * Prints a short connection banner framed by two separator lines and then feeds paper, which
     * shows that the service binds and accepts text. It returns as soon as bindService has been
     * called; the printing itself happens later, in onServiceConnected.
     */
    fun printReceipt() {
        // With an explicit component intent, the bind goes straight to that package's service
        // class, with no action to resolve. If that package is not on the device, bindService
        // returns false.
        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            // Android delivers this callback on the main thread, so all print calls below run
            // there one after another. The finally block releases the binding whether or not a
            // print call threw.
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // asInterface returns null for a null binder. In that case every ?. call below is
                // skipped without an exception, and the log line after them still runs.
                printerService = IPrinterService.Stub.asInterface(service)
                try {
                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)
                    printerService?.printTextWithAttributes("IMPRESSORA CONECTADA\n", NORMAL_BOLD_CENTER, null)
                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)

                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    // Unbinding right after the job makes each connection single-use, so the next
                    // print binds again through a new connection object. Unbinding from this side
                    // does not trigger onServiceDisconnected, so printerService keeps this proxy
                    // until another connection replaces it.
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            // BIND_AUTO_CREATE starts the printer service if it is not running. A false result
            // means no callback will come, so nothing prints, the failure is logged and the
            // connection is released. An exception thrown by the bind itself, such as a
            // SecurityException, is caught below.
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }

    /**
     * Prints the optional logo, the current device date and time, and the regulation text as one
     * centred block. regulation is sent unwrapped in a single call, so any line breaks come from
     * the string itself.
     */
    fun printRegulation(setting: AppSettings, regulation: String) {
        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {

                    // logo_printer_content holds the logo as Base64, and a blank value skips the
                    // logo. Malformed Base64 makes Base64.decode throw IllegalArgumentException,
                    // which the catch below logs, ending the job before any text prints. Bytes
                    // that are valid Base64 but not an image make decodeByteArray return null, and
                    // then only the logo is skipped.
                    if (setting.logo_printer_content.isNotBlank()) {
                        val imageBytes = Base64.decode(setting.logo_printer_content, Base64.DEFAULT)
                        val bitmap: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                        if (bitmap != null) {
                            // Scaled to 384 pixels wide, with the height kept in proportion by
                            // resizeBitmap.
                            val resizedBitmap = resizeBitmap(bitmap, 384)
                            printerService?.printBitmap(resizedBitmap, null)
                        }
                    }

                    // Formatted with the device's default locale and clock at the moment the
                    // service connects, not when printRegulation was called, as two-digit day,
                    // month and year followed by 24-hour time.
                    val formatterData = SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault())
                    val data = formatterData.format(Date())

                    printerService?.printTextWithAttributes("$data\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("$regulation\n", NORMAL_BOLD_CENTER, null)
                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }

    /**
     * Prints the cashier summary for one product line. type "loto" selects the loto_* amounts and
     * the LOTERIA heading, and any other value, for example "traditional", falls to the
     * traditional_* amounts and TRADICIONAL.
     */
    fun printCashier(cashier: Cashier, type: String) {

        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {

                    // option only chooses the heading word; the amounts are chosen again by the
                    // same type test below.
                    val option = if (type == "loto") "LOTERIA" else "TRADICIONAL"

                    val formatterData = SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault())
                    val data = formatterData.format(Date())

                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)

                    printerService?.printTextWithAttributes("CAIXA: ${option.uppercase(Locale.getDefault())}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("PONTO: ${cashier.username}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("$data\n\n", TALL_LEFT, null)

                    // Both branches print the same six labelled rows and differ only in the source
                    // fields, so a change to the row layout has to be made in both. Each row is a
                    // two-column call with the label under the left attribute and the amount under
                    // the right attribute, and each amount is converted with toFloat before
                    // formatCurrency.
                    if (type == "loto") {

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Entrada",
                            "R$ ${formatCurrency(cashier.loto_entries.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Em aberto",
                            "R$ ${formatCurrency(cashier.loto_opened_entries.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Saida",
                            "R$ ${formatCurrency(cashier.loto_outputs.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Comissao",
                            "R$ ${formatCurrency(cashier.loto_commission.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Lancamento",
                            "R$ ${formatCurrency(cashier.loto_releases.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Total",
                            "R$ ${formatCurrency(cashier.loto_total.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                    } else {

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Entrada",
                            "R$ ${formatCurrency(cashier.traditional_entries.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Em aberto",
                            "R$ ${formatCurrency(cashier.traditional_opened_entries.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Saida",
                            "R$ ${formatCurrency(cashier.traditional_outputs.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Comissao",
                            "R$ ${formatCurrency(cashier.traditional_commission.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Lancamento",
                            "R$ ${formatCurrency(cashier.traditional_releases.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)

                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            "Total",
                            "R$ ${formatCurrency(cashier.traditional_total.toFloat())}"
                        ), listOf(TALL_LEFT, TALL_RIGHT), null)
                    }

                    // Every print method ends its content with this call before logging success.
                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }

    /**
     * Prints a cashier report for a date range as the server returned it: a heading with option,
     * user and the from/to display strings, then five amount rows. Unlike printCashier, it has no
     * "Em aberto" row and no print-time date, so the period comes only from from_display and
     * to_display.
     */
    fun printCashierPeriod(cashier: CashierReportResponse) {

        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {

                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)
                    printerService?.printTextWithAttributes("CAIXA: ${cashier.option}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("PONTO: ${cashier.username}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("DE: ${cashier.from_display}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("ATE: ${cashier.to_display}\n", TALL_LEFT, null)

                    printerService?.printColumnsTextWithAttributes(arrayOf(
                        "Entrada",
                        "R$ ${formatCurrency(cashier.entries.toFloat())}"
                    ), listOf(TALL_LEFT, TALL_RIGHT), null)

                    printerService?.printColumnsTextWithAttributes(arrayOf(
                        "Saida",
                        "R$ ${formatCurrency(cashier.outputs.toFloat())}"
                    ), listOf(TALL_LEFT, TALL_RIGHT), null)

                    printerService?.printColumnsTextWithAttributes(arrayOf(
                        "Comissao",
                        "R$ ${formatCurrency(cashier.comission.toFloat())}"
                    ), listOf(TALL_LEFT, TALL_RIGHT), null)

                    printerService?.printColumnsTextWithAttributes(arrayOf(
                        "Lancamento",
                        "R$ ${formatCurrency(cashier.release.toFloat())}"
                    ), listOf(TALL_LEFT, TALL_RIGHT), null)

                    printerService?.printColumnsTextWithAttributes(arrayOf(
                        "Total",
                        "R$ ${formatCurrency(cashier.total.toFloat())}"
                    ), listOf(TALL_LEFT, TALL_RIGHT), null)

                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }

    /**
     * Prints a draw result: the label uppercased as a title, an optional subtitle and, for the
     * traditional modality, one line per item.
     */
    fun printResult(result: ResultItem) {

        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {
                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)
                    printerService?.printTextWithAttributes("${result.label.uppercase(Locale.getDefault())}\n", TALL_CENTER, null)
                    // Subtitles of two characters or fewer, including empty ones, are not printed;
                    // three or more characters print centred.
                    if(result.subtitle.length > 2) {
                        printerService?.printTextWithAttributes("${result.subtitle}\n", NORMAL_CENTER, null)
                    }

                    // Only a modality of exactly "traditional" lists items, each as position,
                    // result and detail on one line. Any other modality prints just the header and
                    // feeds paper.
                    if (result.modality == "traditional") {
                        result.items.forEach { item ->
                            printerService?.printTextWithAttributes("${item.position} ${item.result} - ${item.detail}\n", TALL_LEFT, null)
                        }
                    }

                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }

    /**
     * Prints a traditional bet ticket: the optional logo, the issue data, one block per bet with
     * its wrapped picks and amount line, an optional gift number, the ticket total and the
     * configured footer.
     */
    fun printJbTicket(ticket: JbTicket, setting: AppSettings) {
        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {

                    if (setting.logo_printer_content.isNotBlank()) {
                        val imageBytes = Base64.decode(setting.logo_printer_content, Base64.DEFAULT)
                        val bitmap: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                        if (bitmap != null) {
                            val resizedBitmap = resizeBitmap(bitmap, 384)
                            printerService?.printBitmap(resizedBitmap, null)
                        }
                    }

                    // The labels are padded with spaces so that the three colons line up, and
                    // created_at goes through formatDateTimeMin.
                    printerService?.printTextWithAttributes("EMITIDO: ${formatDateTimeMin(ticket.created_at)}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("PONTO  : ${ticket.seller_name}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("CLIENTE: ${ticket.client_name}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)

                    // This heading is fixed, so this method always labels the ticket as
                    // traditional, whatever the ticket data holds.
                    printerService?.printTextWithAttributes("TRADICIONAL\n", TALL_CENTER, null)

                    // Each hunch's picks are joined with two spaces and wrapped at 25 columns, so
                    // a long list takes several lines, and wrapTextToColumn keeps the two-space
                    // gap.
                    ticket.hunches.forEach { hunch ->

                        val selections = wrapTextToColumn(hunch.hunches.joinToString("  "), 25)

                        printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)
                        printerService?.printTextWithAttributes("${hunch.lottery.uppercase()}\n", TALL_LEFT, null)
                        printerService?.printTextWithAttributes("${formatDate(hunch.date)} ${hunch.extraction}\n", TALL_LEFT, null)
                        printerService?.printTextWithAttributes("${hunch.market.uppercase()}\n", TALL_LEFT, null)
                        selections.forEach {
                            printerService?.printTextWithAttributes("$it\n", TALL_LEFT, null)
                        }
                        // The bet amount printed here comes straight from the hunch and is not
                        // recomputed from awards and unit_amount.
                        printerService?.printTextWithAttributes("${hunch.awards} a ${formatCurrency(hunch.unit_amount.toFloat())} = ${formatCurrency(hunch.bet_amount.toFloat())}\n", TALL_LEFT, null)
                    }

                    // Printed only when gift_number is neither null nor blank, under a fixed
                    // label.
                    ticket.gift_number?.takeIf { it.isNotBlank() }?.let {
                        printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)
                        printerService?.printTextWithAttributes("MILHAR BRINDE 1/1\n", TALL_LEFT, null)
                        printerService?.printTextWithAttributes("${it}\n", TALL_LEFT, null)
                    }

                    printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)
                    // The ticket total comes from ticket.bet_amount, not from a sum of the hunches
                    // above.
                    printerService?.printTextWithAttributes("TOTAL: R$ ${formatCurrency(ticket.bet_amount.toFloat())}\n", TALL_LEFT, null)

                    // Uses traditional_footer, while the loto ticket uses loto_footer; a blank
                    // footer prints nothing.
                    if (setting.traditional_footer.isNotBlank()) {
                        printerService?.printTextWithAttributes("${setting.traditional_footer}\n", NORMAL_CENTER, null)
                    }

                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }

    /**
     * Prints a loto ticket: the optional logo, the issue data, the lottery name, one block per bet
     * and the total, followed by loto_footer. Each bet block either shows two labelled selections
     * when use_black_red is set, or wraps all selections at 28 columns.
     */
    fun printLotoTicket(ticket: LotoTicket, setting: AppSettings) {

        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {

                    if (setting.logo_printer_content.isNotBlank()) {
                        val imageBytes = Base64.decode(setting.logo_printer_content, Base64.DEFAULT)
                        val bitmap: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                        if (bitmap != null) {
                            val resizedBitmap = resizeBitmap(bitmap, 384)
                            printerService?.printBitmap(resizedBitmap, null)
                        }
                    }

                    printerService?.printTextWithAttributes("EMITIDO: ${formatDateTimeMin(ticket.created_at)}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("PONTO  : ${ticket.seller_name}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("CLIENTE: ${ticket.client_name}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)
                    printerService?.printTextWithAttributes("${ticket.lottery}\n", TALL_CENTER, null)

                    ticket.hunches.forEach { hunch ->

                        printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)

                        // For loto_id "2p500" the contest number line is left out and only the
                        // extraction time prints; every other loto_id prints both lines.
                        if (hunch.loto_id == "2p500") {
                            printerService?.printTextWithAttributes("EXTRACAO: ${formatDateTimeMin(hunch.contest_datetime)}\n", TALL_LEFT, null)
                        } else {
                            printerService?.printTextWithAttributes("CONCURSO: ${hunch.contest}\n", TALL_LEFT, null)
                            printerService?.printTextWithAttributes("EXTRACAO: ${formatDateTimeMin(hunch.contest_datetime)}\n", TALL_LEFT, null)
                        }

                        // Black/red bets read selections[0] and selections[1], so they need at
                        // least two selections. With fewer, IndexOutOfBoundsException is thrown
                        // and logged by the catch; the lines already sent have printed, and the
                        // rest of the ticket does not print.
                        if (hunch.use_black_red) {
                            printerService?.printTextWithAttributes("PRETA   : ${hunch.selections[0]}\n", TALL_LEFT, null)
                            printerService?.printTextWithAttributes("VERMELHA: ${hunch.selections[1]}\n", TALL_LEFT, null)
                            printerService?.printTextWithAttributes("VALOR   : R$ ${formatCurrency(hunch.bet_amount.toFloat())}\n", TALL_LEFT, null)
                        } else {

                            // Wrapped at 28 columns here, against 25 on the traditional ticket.
                            // With two-space separators, two-digit picks fit seven to a line:
                            // after seven picks the line is 26 characters, the separator makes it
                            // 27, and the eighth pick would need 30.
                            val selections = wrapTextToColumn(hunch.selections.joinToString("  "), 28)

                            selections.forEach { printerService?.printTextWithAttributes("$it\n", TALL_LEFT, null) }
                            printerService?.printTextWithAttributes("VALOR: R$ ${formatCurrency(hunch.bet_amount.toFloat())}\n", TALL_LEFT, null)
                        }
                    }

                    printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)
                    printerService?.printTextWithAttributes("TOTAL: R$ ${formatCurrency(ticket.bet_amount.toFloat())}\n", TALL_LEFT, null)

                    if (setting.loto_footer.isNotBlank()) {
                        printerService?.printTextWithAttributes("${setting.loto_footer}\n", NORMAL_CENTER, null)
                    }

                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }

    /**
     * Waits for the print to be done, so it must not be called on the main thread, where the
     * connection arrives.
     */
    fun printSalesReport(report: SalesReportResponse): PrinterResult {
        // The intent is built the same way as in the other print methods; the difference is that
        // this caller blocks until the job ends or times out.
        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }
        // Stays Failure unless the connected callback finishes all its print calls with a non-null
        // proxy. It is read after the latch is released or the wait times out.
        var result = PrinterResult.Failure
        // Counted down once, in the finally of onServiceConnected, so the wait ends whether the
        // job printed or threw.
        val done = CountDownLatch(1)

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {
                    printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)
                    // Nullable report fields fall back to empty strings, so a missing option or
                    // username prints an empty value instead of the word "null".
                    printerService?.printTextWithAttributes(PrintFormat.sanitize("VENDAS: ${(report.option ?: "").uppercase()}\n"), TALL_LEFT, null)
                    printerService?.printTextWithAttributes(PrintFormat.sanitize("PONTO: ${report.username ?: ""}\n"), TALL_LEFT, null)
                    printerService?.printTextWithAttributes("DE: ${report.from_display ?: ""}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("ATE: ${report.to_display ?: ""}\n", TALL_LEFT, null)
                    // Column header row. Each data row and the total below use the same three
                    // centred columns in the order entries, commission, outputs, so these orders
                    // have to stay aligned.
                    printerService?.printColumnsTextWithAttributes(arrayOf("ENTRADAS", "COMISSAO", "SAIDAS"), listOf(NORMAL_CENTER, NORMAL_CENTER, NORMAL_CENTER), null)

                    // A null data list prints no rows. Each row prints its label on a line of its
                    // own before its three amounts.
                    report.data?.forEach { row ->
                        printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)
                        printerService?.printTextWithAttributes(PrintFormat.sanitize("${row.label ?: ""}\n"), TALL_LEFT, null)
                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            formatCurrency(row.entries), formatCurrency(row.comission), formatCurrency(row.outputs)
                        ), listOf(NORMAL_CENTER, NORMAL_CENTER, NORMAL_CENTER), null)
                    }

                    // The total block appears only when total is present. It reads commission from
                    // commission_amount, while the rows read comission.
                    report.total?.let { total ->
                        printerService?.printTextWithAttributes("=========================\n", DOUBLELINE, null)
                        printerService?.printTextWithAttributes("TOTAL\n", TALL_LEFT, null)
                        printerService?.printColumnsTextWithAttributes(arrayOf(
                            formatCurrency(total.entries), formatCurrency(total.commission_amount), formatCurrency(total.outputs)
                        ), listOf(NORMAL_CENTER, NORMAL_CENTER, NORMAL_CENTER), null)
                    }
                    // The generation time comes from the report and is printed only when present.
                    report.human_generated_at?.let {
                        printerService?.printTextWithAttributes("Gerado em $it\n", NORMAL_CENTER, null)
                    }

                    printerService?.printWrapPaper(4, null)
                    // For a null binder, asInterface gave a null proxy, every call above was
                    // skipped, and Failure is kept. If any call throws, this line is skipped,
                    // which also leaves Failure.
                    result = if (printerService != null) PrinterResult.Success else PrinterResult.Failure

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    // Unbind runs before countDown, so by the time the caller resumes, this
                    // connection has already been released.
                    context.unbindService(this)
                    done.countDown()
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
                // Returns at once because no callback will arrive to release the latch; waiting
                // would only run out the 30-second timeout.
                return PrinterResult.Failure
            }
            // Gives up after 30 seconds. The timeout result is ignored, so if the job is still
            // running at that point, the method returns whatever result holds, normally Failure.
            // An interruption throws InterruptedException, which is caught and logged with the
            // bind message, and result is then returned as well.
            done.await(30, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
        return result
    }

    /**
     * Prints a prize payment receipt: the optional logo, the ticket and party details with the
     * creation date and time as given, one block per paid line with labels chosen by modality, the
     * total, and the print time the caller supplied in printedAt.
     */
    fun printPrizeRedeem(redeem: PrizeRedeem, setting: AppSettings, printedAt: String) {
        val intent = Intent().apply {
            component = ComponentName("com.xcheng.printerservice", "com.xcheng.printerservice.PrinterService")
        }

        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                printerService = IPrinterService.Stub.asInterface(service)
                try {

                    if (setting.logo_printer_content.isNotBlank()) {
                        val imageBytes = Base64.decode(setting.logo_printer_content, Base64.DEFAULT)
                        val bitmap: Bitmap? = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                        if (bitmap != null) {
                            val resizedBitmap = resizeBitmap(bitmap, 384)
                            printerService?.printBitmap(resizedBitmap, null)
                        }
                    }

                    printerService?.printTextWithAttributes("COMPROVANTE DE PAGAMENTO\n", NORMAL_BOLD_CENTER, null)
                    printerService?.printTextWithAttributes("BILHETE: ${redeem.coupon}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes(PrintFormat.sanitize("PONTO..: ${redeem.seller_name}\n"), TALL_LEFT, null)
                    printerService?.printTextWithAttributes(PrintFormat.sanitize("CLIENTE: ${redeem.client_name}\n"), TALL_LEFT, null)
                    printerService?.printTextWithAttributes("DATA REALIZACAO: ${redeem.created_date}\n", TALL_LEFT, null)
                    printerService?.printTextWithAttributes("HORA REALIZACAO: ${redeem.created_time}\n", TALL_LEFT, null)

                    // Labels are looked up once for the modality. Each line's four values then
                    // print behind prefixes built by prizeRedeemLabel from labels.extraction,
                    // market, pick and amount, each together with labels.size.
                    val labels = prizeRedeemLabels(redeem.modality)
                    redeem.lines.forEach { line ->
                        printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)
                        // The extraction and market lines, like the seller and client names above,
                        // go through PrintFormat.sanitize before being sent; pick, amount and
                        // coupon do not.
                        printerService?.printTextWithAttributes(PrintFormat.sanitize(prizeRedeemLabel(labels.extraction, labels.size) + "${line.extraction}\n"), TALL_LEFT, null)
                        printerService?.printTextWithAttributes(PrintFormat.sanitize(prizeRedeemLabel(labels.market, labels.size) + "${line.market}\n"), TALL_LEFT, null)
                        printerService?.printTextWithAttributes(prizeRedeemLabel(labels.pick, labels.size) + "${line.pick}\n", TALL_LEFT, null)
                        printerService?.printTextWithAttributes(prizeRedeemLabel(labels.amount, labels.size) + "R$ ${formatCurrency(line.amount)}\n", TALL_LEFT, null)
                    }

                    printerService?.printTextWithAttributes("----------------------------------\n", SINGLELINE_CENTER, null)
                    printerService?.printTextWithAttributes("TOTAL: R$ ${formatCurrency(redeem.total)}\n", TALL_LEFT, null)
                    // printedAt comes from the caller, not from the device clock, so the receipt
                    // shows whatever time string was passed in.
                    printerService?.printTextWithAttributes("IMPRESSAO: $printedAt\n", NORMAL_CENTER, null)

                    printerService?.printWrapPaper(4, null)

                    Log.d("PositivoPrint", "✅ Impressão realizada com sucesso")

                } catch (e: Exception) {
                    Log.e("PositivoPrint", "Erro ao imprimir: ${e.message}")
                } finally {
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                printerService = null
            }
        }

        try {
            val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!bound) {
                Log.e("PositivoPrint", "❌ Falha ao conectar com a impressora")
                context.unbindService(connection)
            }
        } catch (e: Exception) {
            Log.e("PositivoPrint", "❌ Erro ao tentar bindService: ${e.message}")
        }
    }
}
