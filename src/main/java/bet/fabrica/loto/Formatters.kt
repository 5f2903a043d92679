package bet.fabrica.loto

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * An amount in the Brazilian way, without the currency sign: 1234.5 gives "1.234,50".
 */
fun formatCurrency(value: Number): String {
    val format = NumberFormat.getNumberInstance(Locale("pt", "BR"))
    format.minimumFractionDigits = 2
    format.maximumFractionDigits = 2
    return format.format(value.toDouble())
}

/**
 * An amount as the server sends it, with a comma or a dot for decimals; blank or unreadable is 0.
 */
fun parseAmount(value: String?): Double = value?.trim()?.replace(",", ".")?.toDoubleOrNull() ?: 0.0

/**
 * "yyyy-MM-dd HH:mm:ss" as "dd/MM/yyyy HH:mm:ss"; anything else is shown as it came.
 */
fun formatDateTime(value: String): String = try {
    val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(value)
    SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(date!!)
} catch (e: Exception) {
    value
}

/**
 * An amount as the server sends it (see parseAmount), formatted as formatCurrency(Number).
 */
fun formatCurrency(value: String?): String = formatCurrency(parseAmount(value))

/**
 * "yyyy-MM-dd HH:mm:ss" as "dd/MM/yy HH:mm" (PrinterJava.formatDateTimeMin).
 */
fun formatDateTimeMin(value: String): String = PrinterJava.formatDateTimeMin(value)

/**
 * "yyyy-MM-dd" as "dd/MM/yy" (PrinterJava.formatDate).
 */
fun formatDate(value: String): String = PrinterJava.formatDate(value)
