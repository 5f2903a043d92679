/*
 * Builds a Compose screen where the user picks a hunch for the selected contest, either fetched at
 * random from the API or typed on a numeric keyboard, and adds it to the pule hunch list held by
 * the auth view model. The screen creates its own states with remember: the typed digit buffer,
 * the current numbers and two loading flags. It passes them by reference into top-level helpers,
 * which change them from coroutines. handleGetRandom wraps getRandomHunch with a loading flag and
 * splits its result, and handleKeyPress feeds digits into checkCompletedCurrent, which turns a
 * full buffer into numbers. addPuleHunch stores the current numbers and then requests a fresh
 * random hunch.
 */
package bet.fabrica.loto

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import bet.fabrica.loto.components.KeyboardItem
import bet.fabrica.loto.components.NumericKeyboardComponent
import bet.fabrica.loto.ui.theme.Green600
import bet.fabrica.loto.ui.theme.Yellow100
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns the hunch string from the response body, or null when the response is unsuccessful, the
 * body or its hunch is null, or an exception is thrown, so callers see every failure as null. The
 * call runs on Dispatchers.IO, so any coroutine can await it.
 */
suspend fun getRandomHunch(token: String?, operator: String?, contest: Int): String? {
    return withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.getRandomHunch(
                userToken = token,
                operator = operator,
                input = LotoHunchRequest(contest)
            )

            if (response.isSuccessful) {
                return@withContext response.body()?.hunch
            } else {
                // The error body is only printed to standard output; the caller gets null either
                // way.
                println("Erro na resposta: ${response.errorBody()?.string()}")
                return@withContext null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // e.message may be null, in which case toString logs the text "null".
            Log.d("ModalityPage-GetMod", e.message.toString())
            return@withContext null
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Two500HunchScreen(controller: NavController? = null){
    // The model supplies the token, operator, selected contest and pule hunch list as flows
    // collected into Compose state.
    val model = LocalAuth.current;
    val localContext = LocalContext.current
    val userToken = model.user_token.collectAsState()
    val isTokenLoaded = model.isTokenLoaded.collectAsState()
    val extraction = model.two500SelectedContest.collectAsState()
    // Either loading flag shows DialogLoader; handleGetRandom also reads the random flag to skip
    // overlapping requests.
    val addHunchLoading = remember { mutableStateOf(false) }
    val randomHunchLoading = remember { mutableStateOf(false) }
    // Holds the numbers shown in the yellow box; a random fetch or completed typing replaces the
    // whole list and never appends to it.
    val listOfCurrentHunches = remember { mutableStateOf<List<String>>(emptyList()) }
    val listOfPuleHunches = model.lotoPuleHunches.collectAsState()
    // Partially typed digits; checkCompletedCurrent clears it once it reaches the full length.
    val currentHunch = remember { mutableStateOf("")}
    // Keeps the content hidden until the effect below has checked the selected contest.
    val shouldDisplay = remember { mutableStateOf(false) }

    // Keyed on isTokenLoaded, so it runs on entry and again whenever that flag changes, each time
    // fetching a new random hunch; with no selected contest it navigates home, and handleGetRandom
    // then returns early because extraction is null.
    LaunchedEffect(isTokenLoaded.value) {
        if(extraction.value == null){
            controller?.navigate("home");
        } else{
            shouldDisplay.value = true
        }
        handleGetRandom(randomHunchLoading, extraction, userToken, model, localContext, listOfCurrentHunches)
    }

    // The !! uses on extraction inside this branch depend on this null check.
    if(shouldDisplay.value && extraction.value != null){
        Box(modifier = Modifier
            .fillMaxSize()
            .background(color = Color.White), contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 25.dp, vertical = 15.dp)
                    .padding(top = 20.dp),
            ) {

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceAround) {
                    // Disabled, read-only fields that only display the contest end time and the
                    // bet amount.
                    TextField(
                        value = formatDateTimeMin(extraction.value!!.end_datetime),
                        onValueChange = { },
                        modifier = Modifier.weight(1f),
                        enabled = false,
                        readOnly = true,
                        textStyle = TextStyle(
                            fontSize = 16.sp,
                            lineHeight = 18.sp
                        ),
                        label = {
                            Text(stringResource(R.string.end_datetime))
                        },
                        singleLine = true,
                    )
                    Spacer(modifier = Modifier.size(10.dp))
                    TextField(
                        value = "R$ ${formatCurrency(extraction.value!!.bet_amount.toFloat())}",
                        onValueChange = { },
                        modifier = Modifier.weight(1f),
                        enabled = false,
                        readOnly = true,
                        textStyle = TextStyle(
                            fontSize = 16.sp,
                            lineHeight = 18.sp
                        ),
                        label = {
                            Text(stringResource(R.string.bet_value))
                        },
                        trailingIcon = {
                            Image(
                                painter = painterResource(id = R.drawable.coins),
                                modifier = Modifier.size(20.dp),
                                contentDescription = null,
                            )
                        }
                    )
                }

                Spacer(modifier = Modifier.size(10.dp))

                // In black/red mode the first number gets a black pill and every later one a red
                // pill, e.g. ["12","34","56"] shows black 12, red 34, red 56.
                if(extraction.value!!.use_black_red){
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(color = Yellow100)
                            .padding(horizontal = 10.dp, vertical = 35.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceAround

                        ) {
                        listOfCurrentHunches.value.forEachIndexed { index, item ->
                            Text(item,
                                Modifier
                                    .background(
                                        if (index == 0) Color.Black else Color.Red,
                                        shape = RoundedCornerShape(50.dp)
                                    )
                                    .padding(horizontal = 20.dp, vertical = 10.dp),
                                color = Color.White,
                                fontSize = 21.sp,
                                fontWeight = FontWeight.ExtraBold,
                        )
                        }
                    }
                } else {
                    // FlowRow wraps the numbers onto further lines when they don't fit in one row.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(color = Yellow100)
                            .padding(horizontal = 10.dp, vertical = 15.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        listOfCurrentHunches.value.forEach { item ->
                            Text(item, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }

                // can_digit chooses between typing on the keyboard, which also has random and
                // confirm keys, and a single random button.
                if(extraction.value!!.can_digit){
                    Spacer(modifier = Modifier.size(10.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Shows the digits typed so far; it goes blank as soon as a hunch is
                        // completed.
                        Text(currentHunch.value, style = MaterialTheme.typography.bodyLarge)
                    }
                    // weight(0.5f) gives the keyboard a share of the Column's remaining height
                    // alongside the other weighted children.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(0.5f)
                            .background(Color.Red),
                    ) {
                        // Every key press goes to handleKeyPress together with all the states it
                        // may change.
                        NumericKeyboardComponent {
                                item ->
                            handleKeyPress(
                                currentHunch, extraction, listOfCurrentHunches, randomHunchLoading,
                                userToken, model, localContext, addHunchLoading, item
                            )
                        }
                    }
                } else {
                    Spacer(modifier = Modifier.size(10.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            onClick = {
                                CoroutineScope(Dispatchers.IO).launch {
                                    handleGetRandom(randomHunchLoading, extraction, userToken, model, localContext, listOfCurrentHunches)
                                }
                            },
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Red),
                        ) {
                            Text(stringResource(R.string.string_random), color = Color.White)
                        }
                    }
                }

                Spacer(modifier = Modifier.size(30.dp))
                // Counts the model's pule list, not anything local to this screen.
                Text("Qtd. palpites: ${listOfPuleHunches.value.size}", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.size(10.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(
                        onClick = {
                            CoroutineScope(Dispatchers.IO).launch {
                                addPuleHunch(extraction, listOfCurrentHunches, localContext, addHunchLoading, model, randomHunchLoading, userToken)
                            }
                        },
                        enabled = !addHunchLoading.value,
                        shape = RoundedCornerShape(2.dp),
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 24.dp, bottom = 24.dp)
                            .then( if(!addHunchLoading.value) Modifier else Modifier.alpha(.65f) ),
                        colors = ButtonDefaults.buttonColors(containerColor = Green600),
                    ) {
                        Text(stringResource(R.string.string_add_palpite), color = Color.White, fontSize = 16.sp)
                    }
                    Spacer(modifier = Modifier.size(10.dp))
                    // Enabled only when the pule list has at least one hunch, with the same
                    // dimming when it is empty.
                    Button(
                        onClick = { controller?.navigate("2p500-pule") },
                        enabled = listOfPuleHunches.value.isNotEmpty(),
                        shape = RoundedCornerShape(2.dp),
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 24.dp, bottom = 24.dp)
                            .then(
                                if(listOfPuleHunches.value.isNotEmpty()) Modifier
                                    else Modifier.alpha(.65f)
                                ),
                        colors = ButtonDefaults.buttonColors(containerColor = Green600),
                    ) {
                        Text(
                            text = stringResource(R.string.buy_tickets),
                            color = Color.White, fontSize = 16.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    } else {
        // Shown until the effect sets shouldDisplay, and also whenever extraction becomes null.
        AppLoader();
    }

    // Drawn after the content, so the loader sits above it.
    if(randomHunchLoading.value || addHunchLoading.value){
        DialogLoader()
    }
}

/**
 * Fetches a random hunch for the current contest and replaces the current numbers with it, guarded
 * by randomHunchLoading so the effect, button, keyboard key and post-add refresh do not each start
 * a request while one is running.
 */
suspend fun handleGetRandom(randomHunchLoading: MutableState<Boolean>, extraction: State<Two500Extraction?>, userToken: State<String?>, model: AuthViewModel, context: Context, listOfCurrentHunches: MutableState<List<String>>) {
    if(randomHunchLoading.value) return
    // Checked before the flag is raised, so a missing extraction does not leave it up.
    val ext = extraction.value ?: return
    randomHunchLoading.value = true
    val randomHunch = getRandomHunch(userToken.value, model.operator.value, ext.id)
    // getRandomHunch returns null instead of throwing, so the flag is lowered on both the success
    // and failure paths.
    randomHunchLoading.value = false
    if(randomHunch != null && randomHunch.isNotEmpty()){
        // Splits on "-", e.g. "1234-5678" becomes ["1234","5678"].
        listOfCurrentHunches.value = randomHunch.split("-")
    } else withContext(Dispatchers.Main) {
        Toast.makeText(context, "Ocorreu um erro ao carregar palpite", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Turns the buffer into numbers only when it holds exactly length × digits-per-number characters;
 * shorter buffers, or a null extraction, leave all state untouched.
 */
private fun checkCompletedCurrent(extraction: State<Two500Extraction?>, listOfCurrentHunches: MutableState<List<String>>, currentHunch: MutableState<String>, buffer: String) {
    if(extraction.value != null){
        val ext = extraction.value!!
        // digits per number for each bet size
        val sizeOfHunch: Int = when(ext.size){
            "dezena" -> 2
            "centena" -> 3
            "dezmilhar" -> 5
            "centenamilhar" -> 6
            else -> 4
        }
        // E.g. size "centena" with length 2 needs 6 digits, and "123456" is chunked into
        // ["123","456"]; an unlisted size uses 4 digits, so length 2 needs 8.
        val lengtOfHunch = ext.length * sizeOfHunch
        if(buffer.length == lengtOfHunch){
            listOfCurrentHunches.value = buffer.chunked(sizeOfHunch)
            // Clearing the buffer starts the next hunch from empty.
            currentHunch.value = ""
        }
    }
}

/**
 * Validates the contest and current numbers, appends a pule item to the model, then starts a new
 * random hunch without waiting for it.
 */
suspend fun addPuleHunch(extraction: State<Two500Extraction?>, listOfCurrentHunches: MutableState<List<String>>, localContext: Context, addHunchLoading: MutableState<Boolean>, model: AuthViewModel, randomHunchLoading: MutableState<Boolean>, userToken: State<String?>) {
    if(extraction.value == null){
        withContext(Dispatchers.Main) { Toast.makeText(localContext, "Extração inválida", Toast.LENGTH_SHORT).show() }
        return
    }
    // The list is empty before any hunch has been fetched or typed, for example when the first
    // random fetch failed.
    if(listOfCurrentHunches.value.isEmpty()){
        withContext(Dispatchers.Main) { Toast.makeText(localContext, "Informe o palpite corretamente", Toast.LENGTH_SHORT).show() }
        return
    }

    addHunchLoading.value = true
    // A fresh UUID per item keeps two hunches with the same numbers as separate entries.
    val uuid = UUID.randomUUID().toString()
    val ext = extraction.value!!
    // Copies amounts, contest, end time and label from the extraction at this moment; modality is
    // always "2p500" and selections is the current number list.
    model.addLotoPuleItem(LotoPuleHunch(
        bet_amount = ext.bet_amount.toFloat(),
        award_amount = ext.award_amount.toFloat(),
        contest = ext.contest,
        contest_date = ext.end_datetime,
        id = uuid,
        modality = "2p500",
        mode = ext.label,
        selections = listOfCurrentHunches.value,

        ))

    // The refresh runs in its own scope, so this function does not wait on the network; its result
    // later replaces the current numbers.
    CoroutineScope(Dispatchers.IO).launch {
        handleGetRandom(randomHunchLoading, extraction, userToken, model, localContext, listOfCurrentHunches)
    }
    // Keeps the add flag up for 650 ms, so the add button stays disabled and the loader visible
    // over that span.
    delay(650)
    addHunchLoading.value = false
}

/**
 * Dispatches a keyboard key by its value: digits extend the buffer, and the other recognised keys
 * edit it, fetch a random hunch or add the current hunch.
 */
private fun handleKeyPress(
    currentHunch: MutableState<String>,
    extraction: State<Two500Extraction?>,
    listOfCurrentHunches: MutableState<List<String>>,
    randomHunchLoading: MutableState<Boolean>,
    userToken: State<String?>,
    model: AuthViewModel,
    localContext: Context,
    addHunchLoading: MutableState<Boolean>,
    item: KeyboardItem
) {
    // Only single digit strings are appended; any other value is tested against the named keys
    // below.
    val allowed = listOf("1","2","3","4","5","6","7","8","9","0")
    if(allowed.contains(item.value)){
        currentHunch.value = currentHunch.value + item.value;
        // The new buffer value is passed so completion is checked right after each digit.
        checkCompletedCurrent(extraction, listOfCurrentHunches, currentHunch, currentHunch.value)
        return;
    }
    if(item.value == "backspace"){
        // dropLast on an empty buffer returns an empty string, so backspace at the start does
        // nothing.
        currentHunch.value = currentHunch.value.dropLast(1)
        return
    }
    // Same action as the random button in the non-typing layout.
    if(item.value == "random"){
        CoroutineScope(Dispatchers.IO).launch {
            handleGetRandom(randomHunchLoading, extraction, userToken, model, localContext, listOfCurrentHunches)
        }
        return
    }
    // Adds the completed numbers, not the partial buffer; a value that matches no key falls
    // through with no effect.
    if(item.value == "confirm"){
        CoroutineScope(Dispatchers.IO).launch {
            addPuleHunch(extraction, listOfCurrentHunches, localContext, addHunchLoading, model, randomHunchLoading, userToken)
        }
        return
    }
}
