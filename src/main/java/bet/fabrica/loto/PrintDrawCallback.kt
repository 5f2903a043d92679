/*
 * Click callback that prints one draw's result. It holds every printer, setting and state handle
 * the print needs and forwards them to resultDrawPrint when invoked.
 */
package bet.fabrica.loto

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class PrintDrawCallback(
    val draw: JbResultDraw,
    val appSettings: State<AppSettings?>,
    val authViewModel: AuthViewModel,
    val context: Context,
    val printerMode: State<String>,
    val hasPrinterAddress: State<Boolean>,
    val coroutineScope: CoroutineScope,
    val sunmiPrinter: SunmiPrinter,
    val positivoPrinter: PositivoPrinterHelper,
    val printerJava: PrinterJava,
    val printerAddress: State<String>
) : () -> Unit {
    /**
     * The State holders are passed on rather than their values. Anything resultDrawPrint reads
     * from them reflects the state when it runs, not when this callback was built.
     */
    override fun invoke() {
        resultDrawPrint(
            appSettings = appSettings,
            authViewModel = authViewModel,
            context = context,
            printerMode = printerMode,
            hasPrinterAddress = hasPrinterAddress,
            scope = coroutineScope,
            sunmiPrinter = sunmiPrinter,
            positivoHelper = positivoPrinter,
            printerJava = printerJava,
            printerAddress = printerAddress,
            draw = draw
        )
    }
}
