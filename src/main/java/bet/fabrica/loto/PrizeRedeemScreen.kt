/*
 * Provides a prize-redemption lookup screen where the user picks a modality and types or pastes a
 * coupon number, then searches for the ticket. Its state comes from the `LocalAuth` holder: user,
 * token and app settings are collected as Compose state, and the modality list is derived from the
 * settings. The search button starts a coroutine that calls `searchPrizeRedeem`, using `onRequest`
 * for the loading dialog and `searchError` for the message box below the button. A found
 * redemption is stored through `auth.setPrizeRedeem` before navigating to the
 * `prize-redeem-detail` route, so the stored value is already set when that route opens.
 */
package bet.fabrica.loto

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Red400

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PrizeRedeemScreen(navController: NavController? = null) {
    val auth = LocalAuth.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // Collecting these flows recomposes the screen when they change, and the click handler reads
    // the latest `userToken` and `user` when it runs.
    val user by auth.user.collectAsState()
    val userToken by auth.user_token.collectAsState()
    val appSettings by auth.appSettings.collectAsState()

    // Keyed on `appSettings`, so the list is rebuilt only when settings change. The fallback to a
    // single traditional entry keeps the list non-empty, which `modalities.first()` below depends
    // on.
    val modalities = remember(appSettings) {
        generateModalities(appSettings).ifEmpty { listOf(KeyValueItem("traditional", "Tradicional")) }
    }
    // Keyed on `modalities`, so each time the list is rebuilt the selection resets to its first
    // entry and the user's earlier pick is lost.
    val selectedModality = remember(modalities) { mutableStateOf(modalities.first()) }
    var modalityDropdownExpanded by remember { mutableStateOf(false) }
    val coupon = remember { mutableStateOf("") }
    // `onRequest` is both the loader flag and the guard against overlapping searches.
    val onRequest = remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    if (onRequest.value) {
        DialogLoader()
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 15.dp, vertical = 15.dp)
                .padding(top = 20.dp)
        ) {
            Text(text = "Resgate de prêmio", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(8.dp))
            Box {
                // This field only displays the chosen label and ignores edits. The dropdown opens
                // only through the trailing icon.
                OutlinedTextField(
                    value = selectedModality.value.label,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth().height(64.dp),
                    textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal),
                    readOnly = true,
                    label = { Text(text = "Modalidade*") },
                    trailingIcon = {
                        IconButton(onClick = { modalityDropdownExpanded = true }) {
                            Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
                        }
                    }
                )
                DropdownMenu(
                    expanded = modalityDropdownExpanded,
                    onDismissRequest = { modalityDropdownExpanded = false },
                ) {
                    // Choosing a modality also clears any earlier error, since that message
                    // belonged to the previous choice.
                    modalities.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(text = item.label, fontSize = 18.sp, fontWeight = FontWeight.Medium) },
                            onClick = {
                                selectedModality.value = item
                                searchError = null
                                modalityDropdownExpanded = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.size(8.dp))
            OutlinedTextField(
                value = coupon.value,
                onValueChange = { coupon.value = it },
                modifier = Modifier.fillMaxWidth().height(64.dp),
                textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal),
                readOnly = false,
                isError = false,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                singleLine = true,
                label = { Text(text = "Número do cupom*") },
                trailingIcon = {
                    IconButton(onClick = {
                        val text = clipboard.getText()?.text
                        if (text != null) {
                            // Pasting replaces the whole coupon with the clipboard text as-is,
                            // without trimming. An empty clipboard (null text) leaves the field
                            // unchanged.
                            coupon.value = text
                        }
                    }) {
                        Icon(imageVector = Icons.Filled.ContentPaste, contentDescription = null)
                    }
                },
            )
            Spacer(Modifier.size(8.dp))
            Button(
                onClick = {
                    scope.launch {
                        // A tap while a search is still running returns at once, so a double tap
                        // sends only one request.
                        if (onRequest.value) return@launch
                        // `isBlank` rejects empty or whitespace-only input such as "  ". Other
                        // input is sent exactly as typed, including surrounding spaces.
                        if (coupon.value.isBlank()) {
                            searchError = "Informe o cupom do bilhete."
                            return@launch
                        }
                        searchError = null
                        onRequest.value = true
                        // The `finally` clears `onRequest` even if `searchPrizeRedeem` throws, so
                        // the loader closes and new searches are allowed. There is no catch, so
                        // the exception still leaves the coroutine.
                        val response = try {
                            searchPrizeRedeem(
                                token = userToken,
                                operator = auth.operator.value,
                                modality = selectedModality.value.id,
                                coupon = coupon.value,
                                seller = user?.name ?: "",
                            )
                        } finally {
                            onRequest.value = false
                        }

                        val redeemData = response.redeem
                        // A null `redeem` counts as failure. The server's `error` text is shown
                        // when present; otherwise a generic message is shown.
                        if (redeemData == null) {
                            searchError = response.error ?: "Não foi possível consultar o bilhete."
                        } else {
                            auth.setPrizeRedeem(redeemData)
                            // Navigation is switched to the main dispatcher. The redemption was
                            // stored on the line before, so it is set before the detail route
                            // opens.
                            withContext(Dispatchers.Main) { navController?.navigate("prize-redeem-detail") }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Green600,
                ),
            ) {
                Text(text = "Buscar bilhete")
            }
            // The bordered error box appears only while `searchError` is non-null. Blank input, a
            // failed lookup and a modality change all update or clear it.
            searchError?.let { message ->
                Spacer(Modifier.size(8.dp))
                Column(
                    Modifier.fillMaxWidth()
                        .border(BorderStroke(2.dp, Red400))
                        .padding(15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = message, color = Red400, fontSize = 16.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
