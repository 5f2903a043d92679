/*
 * Shows the field's plain digits as a masked CPF and keeps the cursor aligned between the two
 * texts. filter derives the digits, formats them for display, and supplies an offset mapping that
 * shifts positions by one for each separator passed.
 */
package bet.fabrica.loto

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Máscara visual CPF (000.000.000-00) enquanto o TextField mantém dígitos. */
object CpfVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = cpfDigits(text.text)
        val transformed = formatCpf(digits)
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Separators fall after the 3rd, 6th and 9th digit, so each boundary passed adds
                // one; for example, digit offset 7 maps to 7 + 2 = 9.
                val out = when {
                    offset <= 3 -> offset
                    offset <= 6 -> offset + 1
                    offset <= 9 -> offset + 2
                    else -> offset + 3
                }
                // Clamping keeps the cursor within shorter, partly typed text.
                return out.coerceIn(0, transformed.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val out = when {
                    offset <= 3 -> offset
                    offset <= 7 -> offset - 1
                    offset <= 11 -> offset - 2
                    else -> offset - 3
                }
                return out.coerceIn(0, digits.length)
            }
        }
        return TransformedText(AnnotatedString(transformed), offsetMapping)
    }
}
