package bet.fabrica.loto

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null on a non-2xx response or on any exception; the screen then keeps its loader.
 */
suspend fun getRegulation(token: String, operator: String): String? {
    return withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.getRegulation(token, operator)
            if (response.isSuccessful) response.body()?.regulation else null
        } catch (e: Exception) {
            Log.d("Regulation", e.message.toString())
            null
        }
    }
}

@Composable
fun RegulationScreen(controller: NavController? = null) {
    val model = LocalAuth.current
    val userToken by model.user_token.collectAsState()
    val operator by model.operator.collectAsState()
    var regulation by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        regulation = getRegulation(userToken, operator)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenHeader(controller, "REGULAMENTO")
            if (regulation == null) {
                AppLoader()
            } else {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(15.dp)
                ) {
                    Text(regulation!!)
                }
            }
        }
    }
}
