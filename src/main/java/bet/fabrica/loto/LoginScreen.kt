/*
 * Renders a login form for operator, user and password and, on submit, sends those credentials to
 * a remote login call, then moves to the home route on success. LoginScreen keeps the form state
 * as remembered MutableState values and passes the state objects to handleLogin, which reads them
 * and writes the requestLogin flag back. While requestLogin is true, a progress dialog that cannot
 * be dismissed is shown and the button is disabled. handleLogin clears the flag on each completed
 * path of the request, and on a non-null response body it stores user, token and operator in the
 * auth view model before navigating.
 */
package bet.fabrica.loto

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController

import bet.fabrica.loto.ui.theme.Green500

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * navController defaults to null; without one the form still submits and stores the login result,
 * but the navigate call is skipped through the safe call.
 */
@Composable
fun LoginScreen(navController: NavController? = null) {
    val context = LocalContext.current
    // The auth view model comes from the LocalAuth composition local and is only passed on to
    // handleLogin.
    val authViewModel = LocalAuth.current
    val version = getAppVersion(context)

    // Each field is remembered so its text survives recomposition, and the MutableState objects
    // themselves are passed on so handleLogin reads the text current at click time.
    val operatorId = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    // requestLogin is the in-flight flag: it shows the dialog below, disables the button and is
    // checked again in handleLogin.
    val requestLogin = remember { mutableStateOf(false) }

    if (requestLogin.value) {
        // The empty onDismissRequest keeps the dialog up on back press or an outside tap until
        // handleLogin sets requestLogin to false.
        Dialog(
            onDismissRequest = { }
        ) {
            Card {
                Box(modifier = Modifier.fillMaxWidth()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
            }
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 25.dp, vertical = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // ImeAction.Next moves focus to the following field; the password field sets no IME
            // action, so its keyboard action does not start a login.
            TextField(
                value = operatorId.value,
                onValueChange = { operatorId.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(fontSize = 22.sp),
                label = { Text("Operador") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            )

            Spacer(modifier = Modifier.size(25.dp))

            TextField(
                value = username.value,
                onValueChange = { username.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(fontSize = 22.sp),
                label = { Text("Usuário") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            )

            Spacer(modifier = Modifier.size(25.dp))

            TextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(fontSize = 22.sp),
                label = { Text("Senha") },
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        Icon(
                            imageVector = if (passwordVisible.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                            contentDescription = if (passwordVisible.value) "Ocultar senha" else "Mostrar Senha",
                        )
                    }
                }
            )

            Spacer(modifier = Modifier.size(25.dp))

            // Disabling the button while requestLogin is true blocks a second tap during a
            // request.
            Button(
                onClick = {
                    handleLogin(operatorId, username, password, requestLogin, context, authViewModel, navController = navController)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !requestLogin.value,
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Green500
                )
            ) {
                Text(
                    "Login",
                    color = Color.White
                )
            }

            Spacer(modifier = Modifier.size(25.dp))

            Box(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Versão: $version"
                )
            }
        }
    }
}

/**
 * Example: operator "1", user "a" and an empty password fail the check below, so only the
 * fill-all-fields toast shows and no request is sent.
 */
private fun handleLogin(operatorId: MutableState<String>, username: MutableState<String>, password: MutableState<String>, requestLogin: MutableState<Boolean>, context: Context, authViewModel: AuthViewModel, navController: NavController?) {
    if (operatorId.value.isNotEmpty() && username.value.isNotEmpty() && password.value.isNotEmpty()) {
        // Second guard against a repeat submit, beside the disabled button, for a call that
        // arrives before recomposition.
        if (requestLogin.value) {
            Toast.makeText(
                context,
                "Operação em andamento",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Set before launching, so the next recomposition shows the dialog and disables the button
        // before the network call starts.
        requestLogin.value = true
        // The call runs on Dispatchers.IO in a scope not tied to the composable, so it keeps
        // running even if the screen leaves composition.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response =
                    RetrofitClient.apiService.login(operatorId.value, LoginRequest(username.value, password.value))

                // For a Retrofit Response, isSuccessful means an HTTP status in the 200 to 299
                // range.
                if (response.isSuccessful) {
                    requestLogin.value = false
                    val loginResponse = response.body()
                    // With a null body the flag is cleared but neither navigation nor a toast
                    // follows.
                    if (loginResponse != null) {
                        authViewModel.login(loginResponse.user)
                        authViewModel.saveToken(loginResponse.token)
                        authViewModel.saveOperator(operatorId.value)

                        // Navigation must run on the main thread, hence the switch from the IO
                        // dispatcher.
                        withContext(Dispatchers.Main) {
                            navController?.navigate("home") {
                                // popUpTo("login") with inclusive removes this screen from the
                                // back stack, so pressing back from home does not return here.
                                popUpTo("login") { inclusive = true }
                            }
                        }
                    }
                } else {
                    requestLogin.value = false
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            context,
                            "Erro ao fazer login",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            } catch (e: Exception) {
                // Catches exceptions from the login call and from the view model calls; the toast
                // appends e.message, which shows as "null" when the exception carries no message.
                requestLogin.value = false
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        context,
                        "Erro de conexão: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
        }

    } else {
        Toast.makeText(
            context,
            "Por favor, preencha todos os campos!",
            Toast.LENGTH_SHORT
        ).show()
    }
}
