/*
 * Prints a sales report on the printer named by printerMode and returns the chosen branch's
 * result. Any mode other than "sunmi" or "positivo" goes to printerJava at printerAddress.
 */
package bet.fabrica.loto

private suspend fun printDone(
    printerMode: androidx.compose.runtime.State<String>,
    sunmiPrinter: SunmiPrinter,
    printable: SalesReportResponse,
    positivoPrinter: PositivoPrinterHelper,
    printerJava: PrinterJava,
    printerAddress: androidx.compose.runtime.State<String>
) = when (printerMode.value) {
    "sunmi" -> sunmiPrinter.printSalesReport(printable)
    "positivo" -> {
        positivoPrinter.printSalesReport(printable)
        // This branch always yields true once printSalesReport returns.
        true
    }
    else -> printerJava.printSalesReport(printerAddress.value, printable)
}
