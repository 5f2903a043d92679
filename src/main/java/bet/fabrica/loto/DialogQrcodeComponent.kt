/*
 * Shows the PIX payment of a registered bet and waits for the server to mark it paid.
 * getPixPayment fetches the payment on IO and turns any thrown failure, or a non-2xx reply, into
 * null. The dialog loads the payment once per payment id. Its QR code becomes a bitmap through
 * qrcodeBitmap, next to the amount and the copyable code. Each confirm tap fetches the payment
 * again and calls onConfirmed only when paid is true. Otherwise it shows a message and stays open.
 */
package bet.fabrica.loto

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Red400
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The PIX payment as the server has it now; null when the call fails. */
suspend fun getPixPayment(token: String, operator: String, id: String): PixPayment? = withContext(Dispatchers.IO) {
    try {
        // body() is null on an HTTP error, so callers see null both for a failed request and for
        // an error status.
        RetrofitClient.apiService.getPixPayment(token, operator, id).body()
    } catch (e: Exception) {
        Log.d("DialogQrcode", e.message.toString())
        null
    }
}

/** The PIX code as a QR image, one pixel a module (drawn scaled up without smoothing). */
fun qrcodeBitmap(code: String): ImageBitmap {
    // With width and height 0, ZXing returns its smallest matrix, quiet margin included, so each
    // module is one pixel.
    val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0)
    // The pixels are laid out row by row: with a width of 29, index 30 maps to x = 30 % 29 = 1 and
    // y = 30 / 29 = 1.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * The PIX of a registered bet: the server's QR code, code and amount. "JÁ PAGUEI" asks the server
 * again and goes on (onConfirmed) only once it says the payment is paid.
 */
@Composable
fun DialogQrcodeComponent(
    payment: JbBetResponse,
    operator: String,
    onConfirmed: () -> Unit,
    onDismiss: () -> Unit
) {
    val token by LocalAuth.current.user_token.collectAsState()
    val scope = rememberCoroutineScope()
    val pix = remember { mutableStateOf<PixPayment?>(null) }
    val message = remember { mutableStateOf("") }
    val paymentId = payment.payment_id ?: ""

    // Keyed on the payment id, so the fetch reruns only if the dialog gets a different payment.
    // Until the fetch finishes, pix stays null and nothing is drawn.
    LaunchedEffect(paymentId) {
        withContext(Dispatchers.Main) {
            pix.value = getPixPayment(token, operator, paymentId)
            if (pix.value == null) message.value = "Não foi possível carregar o PIX"
        }
    }

    // The empty onDismissRequest, together with dismissOnClickOutside false, means neither back
    // nor an outside tap closes the dialog. Only Fechar or a confirmed payment leaves it.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnClickOutside = false),
        title = { Text("Pagamento via PIX") },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                pix.value?.let {
                    Image(
                        bitmap = remember(it.qrcode) { qrcodeBitmap(it.qrcode) },
                        contentDescription = "QR Code PIX",
                        modifier = Modifier.size(220.dp),
                        filterQuality = FilterQuality.None
                    )
                    // The server's amount string is parsed and then formatted for display after
                    // the "R$ " prefix.
                    Text("R$ ${formatCurrency(parseAmount(it.amount))}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.size(6.dp))
                    // The code can be selected and copied as text, for paying without scanning.
                    SelectionContainer { Text(it.qrcode, fontSize = 12.sp) }
                }
                // The same text area reports both a failed initial load and a payment that is not
                // yet confirmed.
                if (message.value.isNotEmpty()) {
                    Spacer(Modifier.size(6.dp))
                    Text(message.value, color = Red400, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // On the main thread: onConfirmed goes on to the ticket.
                    scope.launch(Dispatchers.Main) {
                        // `== true` treats a failed fetch (null) and an unpaid payment the same
                        // way, and each tap asks the server again rather than reusing pix.
                        if (getPixPayment(token, operator, paymentId)?.paid == true) onConfirmed()
                        else message.value = "Pagamento ainda não confirmado"
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Green600),
                content = jbPuleAlreadyPaidText
            )
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("Fechar") }
        }
    )
}
