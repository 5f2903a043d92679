package bet.fabrica.loto

import java.util.Locale

data class SalesReportDate(
    val year: Int,
    val month: Int,
    val day: Int
) {
    // month is stored zero-based, hence the +1 when formatting
    val display: String
        get() = String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year)

    /**
     * Year-month-day order. Locale.US keeps the digits ASCII whatever the device locale.
     */
    val api_value: String
        get() = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
}
