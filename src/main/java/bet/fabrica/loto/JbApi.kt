package bet.fabrica.loto

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The traditional (jb) calls of the fb screens. They run on the IO dispatcher; a refused call or
 * an exception gives null (or an empty list), which the screens show as nothing loaded.
 */

/** Today as the bet dates are written: "yyyy-MM-dd", the ids of generateFbDateList. */
fun todayId(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

suspend fun getJbSetting(token: String, operator: String): JbSetting? = withContext(Dispatchers.IO) {
    try {
        RetrofitClient.apiService.getJbSetting(token, operator).body()
    } catch (e: Exception) {
        Log.d("JbApi", e.message.toString())
        null
    }
}

suspend fun getJbLotteries(token: String, operator: String, date: String): JbLotteriesResponse? =
    withContext(Dispatchers.IO) {
        try {
            RetrofitClient.apiService.getJbLotteries(token, operator, date).body()
        } catch (e: Exception) {
            Log.d("JbApi", e.message.toString())
            null
        }
    }

suspend fun getJbModalities(token: String, operator: String): List<JbModality> = withContext(Dispatchers.IO) {
    try {
        RetrofitClient.apiService.getJbModalities(token, operator).body() ?: emptyList()
    } catch (e: Exception) {
        Log.d("JbApi", e.message.toString())
        emptyList()
    }
}

/**
 * Registers the slip. A refusal carries the server's message and the errors of each pule item;
 * an exception comes back as a refusal with its message.
 */
suspend fun jbRegisterBet(token: String, operator: String, data: JbBetRequest): JbBetResult =
    withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.jbRegisterBet(token, operator, data)
            response.body() ?: run {
                val refused = Gson().fromJson(response.errorBody()?.string(), JbBetResult::class.java)
                JbBetResult(false, refused?.error ?: "Erro ao registrar a aposta", refused?.pule_errors ?: emptyList(), null)
            }
        } catch (e: Exception) {
            JbBetResult(false, e.message ?: "Erro ao registrar a aposta", emptyList(), null)
        }
    }
