/*
 * Builds the first step of a bet flow: a choice of bet day and a list of lotteries for that day,
 * from which the user picks extractions kept in the shared bet state of the auth view model.
 * generateFbDateList turns the settings into selectable dates. The screen fetches settings once
 * and then refetches lotteries whenever the chosen date changes. Rows toggle an extraction through
 * toggleLottery or mark a favorite. All bet state lives in the view model's fbBet flow and changes
 * only through updateFbBet, so changing the date clears the chosen extractions. The button goes to
 * the fb-modalities route once at least one extraction is chosen.
 */
package bet.fabrica.loto

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import bet.fabrica.loto.ui.theme.ColorCanceled
import bet.fabrica.loto.ui.theme.Gray200
import bet.fabrica.loto.ui.theme.Gray400
import bet.fabrica.loto.ui.theme.Green500
import bet.fabrica.loto.ui.theme.Green600

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Upper bound on how many consecutive days, counted from the current day, the date list can offer.
 */
const val FB_MAX_BET_DAYS = 7

/**
 * Builds date options from the current day. Each id is the yyyy-MM-dd form and each label is
 * display text. A null setting gives a null date_limit, so no limit is applied.
 */
fun generateFbDateList(jbSetting: JbSetting?): List<KeyValueItem> {
    val itemFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val brazilDate = SimpleDateFormat("dd/MM", Locale.Builder().setLanguage("pt").setRegion("BR").build())
    val day = SimpleDateFormat("EEE", Locale.Builder().setLanguage("pt").setRegion("BR").build())
    val calendar = Calendar.getInstance()
    val dateLimit = jbSetting?.date_limit
    // Seven iterations when allowsNextDayBetting returns true, otherwise one, which gives only the
    // current day.
    val count = if (jbSetting.allowsNextDayBetting()) FB_MAX_BET_DAYS else 1
    var dateList = emptyList<KeyValueItem>()

    // The limit check compares id and date_limit as strings. For zero-padded yyyy-MM-dd values,
    // string order equals date order, so date_limit needs that same form for the cut to fall on
    // the right day.
    repeat(count) { index ->
        val id = itemFormat.format(calendar.time)
        // Dates past the configured limit are not offered; the calendar stops advancing here
        if (dateLimit != null && dateLimit != "" && id > dateLimit) return@repeat
        // Index 0 is the current day and index 1 the next. From index 2 on, the label is the pt-BR
        // weekday abbreviation with its period removed, followed by dd/MM of that day.
        val label = when (index) {
            0 -> "Hoje"
            1 -> "Amanhã"
            else -> "${day.format(calendar.time).replace(".", "").trim()} ${brazilDate.format(calendar.time)}"
        }
        dateList = dateList + KeyValueItem(id, label)
        // Advancing only after an item is kept holds index and day in step: index n is always n
        // days after the current day.
        calendar.add(Calendar.DAY_OF_YEAR, 1)
    }
    return dateList
}

@Composable
fun FbLotteryScreen(nav: NavController? = null) {
    val local = LocalAuth.current
    val token = local.user_token.collectAsState()
    val fbBet = local.fbBet.collectAsState()
    val jbSetting = local.jbSettings.collectAsState()
    var lotteries by remember { mutableStateOf(emptyList<JbLottery>()) }
    var loaded by remember { mutableStateOf(false) }
    var settingLoaded by remember { mutableStateOf(false) }
    val favorites = local.favoriteExtractions.collectAsState()
    // Recomputed only when settings change, so the list, and selectedDate derived from it, updates
    // after the settings fetch below.
    val dateList = remember(jbSetting.value) { generateFbDateList(jbSetting.value) }
    // Falls back to the first offered date when the stored bet_date is not in the list. It is null
    // only when the list is empty, and then the lottery fetch below never runs: the screen shows
    // its empty message.
    val selectedDate = dateList.firstOrNull { it.id == fbBet.value.bet_date } ?: dateList.firstOrNull()
    // Favorite extractions are listed first
    val toggledList = remember(lotteries, favorites.value) {
        // sortedByDescending on a Boolean puts true first and is stable, so lotteries keep their
        // fetched order within the favorite and non-favorite groups.
        lotteries.map { item ->
            val key = favoriteExtractionKey(item)
            FbLotteryRow(item, key, favorites.value.contains(key))
        }.sortedByDescending { it.favorite }
    }
    // Uses the same favoriteExtractionKey as the rows, so a row shows as selected exactly when its
    // key matches one of the bet's extractions.
    val selected = remember(fbBet.value.extractions) {
        fbBet.value.extractions.map { favoriteExtractionKey(it) }.toSet()
    }

    // Runs once when the screen enters composition. It loads settings into the view model and
    // defaults an empty bet_date to today. Only then does it set settingLoaded, which gates the
    // lottery fetch.
    LaunchedEffect(key1 = true) {
        val operator = local.operator.value
        local.setJbSetting(getJbSetting(token.value, operator))
        if (fbBet.value.bet_date.isEmpty())
            local.updateFbBet { it.copy(bet_date = todayId()) }
        settingLoaded = true
    }

    // Restarts when settings finish loading or when the chosen date id changes, so each date
    // change triggers a refetch while the loader is shown.
    LaunchedEffect(key1 = settingLoaded, key2 = selectedDate?.id) {
        if (!settingLoaded) return@LaunchedEffect
        val date = selectedDate?.id ?: run { loaded = true; return@LaunchedEffect }
        loaded = false
        val response = getJbLotteries(token = token.value, operator = local.operator.value, date = date)
        // A null response is treated as no lotteries.
        lotteries = response?.lotteries ?: emptyList()
        // selectedDate can differ from the stored bet_date when the stored date is not among the
        // options and the first option was used instead. In that case the fetched date is stored
        // and the extractions are dropped, so the bet never carries extractions from another day.
        // When the dates match, the state is left untouched.
        local.updateFbBet {
            if (it.bet_date == date) it
            else it.copy(bet_date = date, extractions = emptyList())
        }
        loaded = true
    }

    // The early return means nothing else composes while loading, so every refetch replaces the
    // whole screen with the loader.
    if (!loaded) { AppLoader(); return }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            FbStepHeader(nav, 0)
            // The date picker appears only when allowsNextDayBetting is true; otherwise the single
            // date is used without a choice.
            if (jbSetting.value.allowsNextDayBetting()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp).padding(bottom = 8.dp)
                ) {
                    Text("Dia da aposta", color = Gray400, fontSize = 13.sp)
                    Select(
                        displayLabel = selectedDate?.label ?: "Hoje",
                        options = dateList,
                        modifierInput = Modifier.fillMaxWidth(),
                    ) {
                        // Picking a date clears the chosen extractions. The new bet_date changes
                        // selectedDate, which restarts the fetch effect above.
                        local.updateFbBet { state ->
                            state.copy(bet_date = it.id, extractions = emptyList())
                        }
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 15.dp)
            ) {
                // Row keys come from favoriteExtractionKey and must be distinct, since LazyColumn
                // throws on duplicate keys.
                items(
                    items = toggledList,
                    key = { it.key }
                ) { row ->
                    val isSelected = selected.contains(row.key)
                    // Vertical padding comes before background, so the gaps between rows stay
                    // uncolored. The 12dp padding after clickable makes the whole padded area
                    // tappable.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(if (isSelected) Green500 else Gray200)
                            .border(1.dp, if (isSelected) Green600 else Gray200)
                            .clickable { toggleLottery(local, row.lottery) }
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(row.lottery.label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(row.lottery.extraction_time, fontSize = 16.sp)
                            Spacer(Modifier.size(10.dp))
                            // The icon's own clickable takes taps on the star, so tapping it
                            // toggles the favorite rather than the row's selection. The changed
                            // favorites then re-sort the list through toggledList.
                            Icon(
                                imageVector = if (row.favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                                contentDescription = "Favoritar extração",
                                modifier = Modifier
                                    .size(24.dp)
                                    .clickable { local.toggleFavoriteExtraction(row.key) },
                                tint = if (row.favorite) ColorCanceled else Gray400,
                            )
                        }
                    }
                }
                item {
                    if (toggledList.isEmpty()) {
                        Text(
                            "Nenhuma loteria disponível no momento.",
                            modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
                            color = Gray400,
                            fontSize = 16.sp,
                        )
                    }
                    // The spacer is always added, leaving room at the end of the list above the
                    // button area.
                    Spacer(Modifier.size(80.dp))
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(15.dp)) {
                // Enabled only while at least one extraction is chosen; the label shows how many.
                Button(
                    onClick = { nav?.navigate("fb-modalities") },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = fbBet.value.extractions.isNotEmpty(),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Green600),
                ) {
                    Text(
                        "AVANÇAR (${fbBet.value.extractions.size})",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

// Adds the extraction to the bet, or removes it if the same lottery and time is already chosen
private fun toggleLottery(local: AuthViewModel, item: JbLottery) {
    // Matching uses the lottery and extraction_time pair, not favoriteExtractionKey. Removal drops
    // every entry that matches that pair.
    local.updateFbBet { state ->
        val current = state.extractions
        val exists = current.any {
            it.lottery == item.lottery && it.extraction_time == item.extraction_time
        }
        if (exists) {
            state.copy(extractions = current.filterNot {
                it.lottery == item.lottery && it.extraction_time == item.extraction_time
            })
        } else {
            state.copy(extractions = current + item)
        }
    }
}
