/*
 * Renders a terminal activation form that accepts a numeric code. On button press, it sends the
 * code to the backend along with the user token, the operator and the device's Android ID.
 * ActiveAppScreen owns the UI state (loading flag, typed code, error dialog flag and error text)
 * and passes those MutableState holders to handleActiveTerminal, which writes them from a
 * background coroutine. An unsuccessful response is parsed into DefaultError and shown in an
 * AlertDialog, while an exception shows a Toast instead. On success the returned fbapp_id is
 * saved, hunches are dropped and the app navigates to "home", replacing any existing "home" entry
 * on the back stack.
 */
package bet.fabrica.loto

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the secure ANDROID_ID setting and falls back to a fixed literal when the resolver returns
 * null, so callers always get a non-null String.
 */
fun getAndroidId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    return androidId ?: "123456789"
}

@Composable
fun ActiveAppScreen(controller: NavController? = null) {
   // The enabled handler consumes every back press and only logs it, so system back never leaves
   // this screen.
   BackHandler(true) {
       Log.d("ACTIVE APP", "BACK")
   }

    val context = LocalContext.current
    val model = LocalAuth.current
    // collectAsState keeps this in step with the view model's flow; the handler reads .value when
    // the button is pressed, not when the screen was composed.
    val userToken = model.user_token.collectAsState()
    // Each remember keeps its holder across recompositions; the holders themselves are passed to
    // handleActiveTerminal so it can update the UI.
    var onRequest = remember {
        mutableStateOf(false)
    }
    var token = remember {
        mutableStateOf("")
    }
    var showErrorDialog = remember {
        mutableStateOf(false)
    }
    var errorMessage = remember {
        mutableStateOf("")
    }

    // The loader shows while a request is in flight; every exit path of handleActiveTerminal sets
    // onRequest back to false.
    if (onRequest.value) {
        DialogLoader()
    }



    // onDismissRequest does nothing, so tapping outside keeps the dialog open; only OK flips the
    // flag back to false.
    if (showErrorDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = {
                showErrorDialog.value = !showErrorDialog.value
            }
            ) {
                Text("OK")
            }},
            title = { Text("Algo deu errado!\n" )},
            text = { Text(errorMessage.value) }
        )

    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 15.dp)
                .padding(top = 20.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Ativação de terminal",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.size(25.dp))

                OutlinedTextField(
                    value = token.value,
                    onValueChange = {
                        token.value = it.filter { char -> char.isDigit() }
                    },
                    modifier = Modifier
                        .fillMaxWidth(),
                    label = {
                        Text("Código do terminal")
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions.Default.copy(
                        keyboardType = KeyboardType.Number
                    ),
                    shape = RoundedCornerShape(2.dp)
                )
                Spacer(Modifier.size(25.dp))

                Row(modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {

                    // As the row's only child with weight(1f), the button fills the row's width.
                    Button(
                        onClick = {
                            handleActiveTerminal(
                                onRequest,
                                userToken,
                                model,
                                token,
                                context,
                                errorMessage,
                                showErrorDialog,
                                controller
                            )
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Green500
                        )
                    ) {
                        Text(
                            "ATIVAR TERMINAL"
                        )
                    }
                }

            }
        }
    }
}

/**
 * Sets the loading flag, then runs the call on Dispatchers.IO in a new CoroutineScope that is not
 * tied to the composable, so the request continues even if the screen leaves composition.
 */
private fun handleActiveTerminal(
    onRequest: MutableState<Boolean>,
    userToken: State<String>,
    model: AuthViewModel,
    token: MutableState<String>,
    context: Context,
    errorMessage: MutableState<String>,
    showErrorDialog: MutableState<Boolean>,
    controller: NavController?
) {
    onRequest.value = true
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val apiService = RetrofitClient.apiService
            // The operator value is cast with "as String"; a null or non-String value throws here,
            // which lands in the catch block and shows the Toast.
            val response = apiService.activeTerminal(
                userToken.value,
                model.operator.value as String,
                ActiveTerminalRequest(
                    token.value,
                    (getAndroidId(context)),
                    "",
                )
            )

            if (!response.isSuccessful) {
                onRequest.value = false;
                // When there is no error body, only the loader is hidden and no dialog appears; a
                // body that Gson cannot parse throws and ends in the Toast path.
                val errorBody = response.errorBody()?.string()
                if (errorBody != null) {
                    val errorResponse = Gson().fromJson(errorBody, DefaultError::class.java)
                    // A parsed error object with a null error field still yields a message: "Erro
                    // desconhecido".
                    errorMessage.value = errorResponse.error ?: "Erro desconhecido"
                    showErrorDialog.value = true;
                }
                return@launch
            }

            System.out.println(response.body())

            // The loader is cleared before the body check, so a successful response with a null
            // body hides the loader and leaves the user on this screen.
            onRequest.value = false
            response.body()?.let {
                // The app id is stored and hunches are dropped before navigating, so the home
                // screen starts from the updated model.
                model.saveFbAppId(it.fbapp_id)
                model.dropHunches()
                // Navigation has to run on the main thread, so it is switched off the IO
                // dispatcher here.
                withContext(Dispatchers.Main) {
                    controller?.navigate("home") {
                        // If "home" is already on the back stack, inclusive popping removes it, so
                        // the new "home" replaces it rather than stacking a second copy.
                        popUpTo("home") {
                            inclusive = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            onRequest.value = false
            // The Toast needs the main thread; the log line that follows records the exception
            // message for debugging.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Ocorreu um erro ao ativar o terminal", Toast.LENGTH_LONG)
                    .show()
            }
            Log.e("API_EXCEPTION", "ERROR INESPERADO ${e.message}")
        }
    }
}
