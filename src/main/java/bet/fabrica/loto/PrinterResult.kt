package bet.fabrica.loto

/**
 * How a print on the Positivo printer ended.
 */
enum class PrinterResult {
    Success,
    NoPaper,
    Failure
}
