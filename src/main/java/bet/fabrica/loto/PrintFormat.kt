/*
 * Formats text for receipt printing: it optionally reduces text to plain ASCII and right-aligns
 * values in fixed-width columns. One shared flag, strip_accents, decides whether sanitize and
 * sanitizeAll change anything. The sales helpers build a row of three 9-character columns. The
 * amount variants pass each value through formatCurrency before padding.
 */
package bet.fabrica.loto

import java.text.Normalizer

object PrintFormat {
    const val SALES_COLUMN_WIDTH = 9

    @JvmStatic
    var strip_accents: Boolean = false

    private val REPLACEMENTS = mapOf(
        'º' to "o", 'ª' to "a", '°' to "o",
        '\u201c' to "\"", '\u201d' to "\"", '\u201e' to "\"",
        '\u2018' to "'", '\u2019' to "'",
        '\u2013' to "-", '\u2014' to "-", '\u2212' to "-",
        '\u2026' to "...",
        '\u00a0' to " "
    )

    // Reduces text to printable ASCII (dropping accents and mapping typographic symbols) when strip_accents is on.
    @JvmStatic
    fun sanitize(text: String?): String {
        var s = text ?: ""
        if (!strip_accents || s.isEmpty()) return s
        // NFD splits an accented letter into its base letter plus combining marks (category Mn),
        // which the next line deletes, so "ção" becomes "cao".
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = s.replace(Regex("\\p{Mn}+"), "")
        val sb = StringBuilder()
        for (ch in s) {
            // Characters with no entry in REPLACEMENTS are kept as they are and left to the ASCII
            // filter below.
            sb.append(REPLACEMENTS[ch] ?: ch)
        }
        s = sb.toString()
        // Anything still outside printable ASCII, tab, CR and LF is dropped, such as symbols
        // missing from the map.
        s = s.replace(Regex("[^\\x20-\\x7E\\n\\r\\t]"), "")
        return s
    }

    @JvmStatic
    fun column(text: String?, width: Int): String {
        // padStart pads on the left, so text is right-aligned; text longer than width is not
        // truncated and pushes later columns right.
        return (text ?: "").padStart(width)
    }

    @JvmStatic
    fun amountColumn(value: String?, width: Int): String {
        return column(formatCurrency(value), width)
    }

    @JvmStatic
    fun salesColumns(entries: String?, comission: String?, outputs: String?): String {
        // With no overflow the row is 9 + 1 + 9 + 1 + 9 = 29 characters.
        return column(entries, SALES_COLUMN_WIDTH) + " " +
                column(comission, SALES_COLUMN_WIDTH) + " " +
                column(outputs, SALES_COLUMN_WIDTH)
    }

    @JvmStatic
    fun salesAmountColumns(entries: String?, comission: String?, outputs: String?): String {
        return salesColumns(
            formatCurrency(entries),
            formatCurrency(comission),
            formatCurrency(outputs)
        )
    }

    @JvmStatic
    fun sanitizeAll(columns: Array<String>): Array<String> {
        if (!strip_accents) return columns
        // Builds a new array when stripping is on; when it is off, the caller gets the very same
        // array instance back.
        return Array(columns.size) { i -> sanitize(columns[i]) }
    }
}
