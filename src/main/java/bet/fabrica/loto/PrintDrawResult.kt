/*
 * Prints a result item on one of three printers, chosen by the mode string.
 */
package bet.fabrica.loto

import androidx.compose.runtime.State

fun printDrawResult(
    printerMode: State<String>,
    sunmiPrinter: SunmiPrinter,
    resultItem: ResultItem,
    positivoPrinter: PositivoPrinterHelper,
    printerJava: PrinterJava,
    printerAddress: State<String>,
    settings: AppSettings?
): Any = when {
    // Modes must match exactly and are case-sensitive. Any other mode goes to the address-based
    // printer, the only one given the settings.
    printerMode.value == "sunmi" -> sunmiPrinter.printResult(resultItem)
    printerMode.value == "positivo" -> positivoPrinter.printResult(resultItem)
    else -> printerJava.printResult(printerAddress.value, resultItem, settings)
}
