/*
 * Shows a password-change form and sends it to the server. The three fields and the Save button
 * write into state remembered by the screen, and that state is passed by reference to
 * handleChangePassword. That function raises onRequest, which shows the loader and disables Save,
 * then calls the API on an IO coroutine. It then switches to Main to show a toast and go home, or
 * to put the server's message into errorMessage, which opens the alert dialog. Because it writes
 * through the passed state holders, the screen recomposes as soon as it changes them.
 */
package bet.fabrica.loto

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import bet.fabrica.loto.ui.theme.Green500
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ResetPasswordScreen(controller: NavController? = null) {
    val context = LocalContext.current
    val model = LocalAuth.current
    // Drives both the modal loader and the Save button's enabled flag, and is cleared on success,
    // on an error response and on an exception alike.
    val onRequest = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val currentPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val confirmPass = remember { mutableStateOf("") }

    if (onRequest.value) {
        DialogLoader()
    }

    // The dialog's onDismissRequest does nothing, so tapping outside leaves it open, and only OK
    // clears errorMessage back to null.
    errorMessage.value?.let {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { errorMessage.value = null }) { Text("OK") } },
            title = { Text("Algo deu errado!") },
            text = { Text(it) }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            ScreenHeader(controller, "ALTERAR SENHA")
            Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                PasswordField("Senha atual", currentPass)
                PasswordField("Nova senha", newPass)
                PasswordField("Confirmar nova senha", confirmPass)
                Spacer(Modifier.size(25.dp))
                // The ChangePassRequest arguments are positional, so they must follow its
                // constructor order, which here puts the confirmation first, then the current
                // password, then the new one; disabling while onRequest is set stops a second
                // submit during a pending call.
                Button(
                    onClick = {
                        handleChangePassword(
                            ChangePassRequest(confirmPass.value, currentPass.value, newPass.value),
                            model, context, onRequest, errorMessage, controller
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !onRequest.value,
                    shape = RoundedCornerShape(0.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Green500)
                ) {
                    Text("SALVAR")
                }
            }
        }
    }
}

@Composable
private fun PasswordField(label: String, value: MutableState<String>) {
    // Each keystroke goes straight into the caller's MutableState, so the values read on Save are
    // always the latest typed text, shown masked.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        shape = RoundedCornerShape(2.dp)
    )
}

/**
 * The server checks the current password and that the confirmation matches; its refusal is shown
 * in the dialog. On success the screen goes back home.
 */
private fun handleChangePassword(
    request: ChangePassRequest,
    model: AuthViewModel,
    context: Context,
    onRequest: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    controller: NavController?
) {
    onRequest.value = true
    // A new scope that is not tied to the composition, so the request keeps running even if the
    // user leaves the screen first.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val response = RetrofitClient.apiService.changePassword(model.user_token.value, model.operator.value, request)
            // Cleared from the IO thread before switching to Main, so the loader hides before the
            // toast or dialog appears.
            onRequest.value = false
            withContext(Dispatchers.Main) {
                if (response.isSuccessful) {
                    Toast.makeText(context, "Senha alterada com sucesso", Toast.LENGTH_SHORT).show()
                    navigateHome(controller)
                } else {
                    // Gson returns null for a null body, so a missing body or a missing error
                    // field both end in "Erro desconhecido". A body that is not valid JSON throws
                    // inside this block and is reported by the catch below as a connection error.
                    val errorBody = response.errorBody()?.string()
                    errorMessage.value = Gson().fromJson(errorBody, DefaultError::class.java)?.error ?: "Erro desconhecido"
                }
            }
        } catch (e: Exception) {
            // Failures such as no network show only a short toast, not the dialog, and the form
            // keeps what was typed.
            onRequest.value = false
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Erro de conexão: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
