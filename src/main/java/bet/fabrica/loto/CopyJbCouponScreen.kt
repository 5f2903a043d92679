/*
 * Turns a traditional coupon code into a set of hunches to bet again. searchCopyBet calls copy-bet
 * off the main thread and folds every failure, HTTP or thrown, into a result with an empty hunch
 * list and a message. An empty hunch list is therefore the screen's single failure signal. The
 * screen holds the typed code and shows a loader while one request is in flight. On success it
 * resets the fb bet on the shared auth model, stores the hunches there and navigates to
 * jb-copy-lotteries.
 */
package bet.fabrica.loto

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Red400
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The hunches of a traditional coupon to bet again, or the server's message. */
suspend fun searchCopyBet(token: String, operator: String, coupon: String): CopyBetSearchResult =
    withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.copyJbBet(token, operator, CopyBetJbRequest(coupon))
            // body() is null on a non-2xx status, and then the error body is parsed as
            // DefaultError JSON. A missing error body or a null error field gives the fixed
            // message. An error body that is not JSON makes Gson throw, and the catch below
            // handles it.
            response.body() ?: CopyBetSearchResult(
                emptyList(),
                Gson().fromJson(response.errorBody()?.string(), DefaultError::class.java)?.error ?: "Bilhete não encontrado"
            )
        } catch (e: Exception) {
            Log.d("CopyJbCoupon", e.message.toString())
            // The exception message can be null. The screen then falls back to "Bilhete sem
            // palpites", because it applies ?: to result.error.
            CopyBetSearchResult(emptyList(), e.message)
        }
    }

/**
 * REPETIR: a coupon's hunches are copied to bet again, then FbCopyLotteryScreen picks the date and
 * the extractions of the new bet.
 */
@Composable
fun CopyJbCouponScreen(controller: NavController? = null) {
    val model = LocalAuth.current
    // The token is collected as state, and the click reads whatever value it holds at tap time.
    val token by model.user_token.collectAsState()
    val scope = rememberCoroutineScope()
    // The code is trimmed on every edit, so " AB12 " is stored and sent as "AB12". Inner spaces
    // are kept.
    val coupon = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val onRequest = remember { mutableStateOf(false) }

    // The loader is drawn on top while onRequest is true. It is cleared in the coroutine, whatever
    // the outcome.
    if (onRequest.value) DialogLoader()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 15.dp)
    ) {
        ScreenHeader(controller, "REPETIR")
        Spacer(Modifier.size(10.dp))
        OutlinedTextField(
            value = coupon.value,
            onValueChange = { coupon.value = it.trim() },
            label = { Text("Código do bilhete") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.size(8.dp))
            Text(error.value, color = Red400, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.size(15.dp))
        Button(
            onClick = {
                if (coupon.value.isEmpty() || onRequest.value) return@Button
                error.value = ""
                onRequest.value = true
                scope.launch(Dispatchers.Main) {
                    val result = searchCopyBet(token, model.operator.value, coupon.value)
                    // The loader is reset before the branch, so it disappears both on error and
                    // before navigation.
                    onRequest.value = false
                    // A successful reply with no hunches is treated like a failure. Its error, or
                    // the fallback text, is shown, and nothing in the model changes.
                    if (result.hunches.isEmpty()) {
                        error.value = result.error ?: "Bilhete sem palpites"
                        return@launch
                    }
                    // The repeated bet is a new slip: nothing of an unfinished fb bet comes along.
                    model.clearFbBet()
                    // The hunches are stored on the shared model before navigating, so the next
                    // route finds them already set.
                    model.setCopyHunches(result.hunches)
                    controller?.navigate("jb-copy-lotteries")
                }
            },
            enabled = coupon.value.isNotEmpty(),
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Green600),
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) { Text("BUSCAR", color = Color.White, fontWeight = FontWeight.Bold) }
    }
}
