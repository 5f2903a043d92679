/*
 * Compose screen that lets the user pick a bet date and a set of lottery extractions, then copies
 * the stored hunches onto every chosen extraction as pule items and moves on to the pule screen.
 * Shared state lives in the LocalAuth flows: the token, the current bet, the settings, the
 * favourites and the hunches to copy. Only the fetched lotteries and two loading flags are local.
 * The first effect loads settings and fills in a missing date, and the second waits for it before
 * fetching lotteries. Row taps, the date picker and the advance button all write back through
 * updateFbBet.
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import java.util.UUID

@Composable
fun FbCopyLotteryScreen(controller: NavController? = null) {
    val local = LocalAuth.current
    val token by local.user_token.collectAsState()
    val betState by local.fbBet.collectAsState()
    val jbSetting by local.jbSettings.collectAsState()
    val favorites by local.favoriteExtractions.collectAsState()
    val copyHunches by local.jbCopyBetHunches.collectAsState()

    val lotteries = remember { mutableStateOf(listOf<JbLottery>()) }
    val loaded = remember { mutableStateOf(false) }
    var settingLoaded by remember { mutableStateOf(false) }

    // Recomputed only when the settings change, so the date options stay stable across ordinary
    // recompositions.
    val dateList = remember(jbSetting) { generateFbDateList(jbSetting) }
    // Picks the option matching the stored bet date, or the first option if none matches (for
    // example while bet_date is still empty). It is null only when dateList is empty, and the
    // fetch effect then does nothing.
    val dateDefault = dateList.firstOrNull { it.id == betState.bet_date } ?: dateList.firstOrNull()

    // Favourite extractions are listed first
    val listFav = remember(lotteries.value, favorites) {
        lotteries.value.map { lottery ->
            val key = favoriteExtractionKey(lottery)
            FbLotteryRow(lottery = lottery, key = key, favorite = favorites.contains(key))
        }.sortedByDescending { it.favorite }
    }

    // A set of keys, so each row can check whether it is selected with a single lookup.
    // Highlighting therefore depends on favoriteExtractionKey giving equal keys for the same
    // extraction.
    val keysSelected = remember(betState.extractions) {
        betState.extractions.map { favoriteExtractionKey(it) }.toSet()
    }

    // Keyed on a constant, so it runs once each time the screen enters composition. It reads the
    // betState captured at that first composition, and only fills bet_date with today when no date
    // was kept from earlier.
    LaunchedEffect(true) {
        val newSetting = getJbSetting(token, local.operator.value)
        local.setJbSetting(newSetting)
        if (betState.bet_date.isEmpty()) {
            local.updateFbBet { it.copy(bet_date = todayId()) }
        }
        // Setting this flag is what lets the lottery fetch below start, so lotteries are never
        // fetched before the settings.
        settingLoaded = true
    }

    // Reruns when the settings finish loading and whenever the resolved date id changes, for
    // example after a pick in the date Select.
    LaunchedEffect(settingLoaded, dateDefault?.id) {
        if (!settingLoaded || dateDefault == null) return@LaunchedEffect
        // Resets the flag so the loader replaces the list while the fetch is running.
        loaded.value = false
        val data = getJbLotteries(token, local.operator.value, dateDefault.id)
        // A null response leaves an empty list, which shows the empty-state message instead of
        // rows.
        lotteries.value = data?.lotteries ?: listOf()
        // If the stored date differs from the resolved one (e.g. a saved date that is not among
        // the options), it switches to the resolved date and drops the extractions picked for the
        // other day. An unchanged state is returned as is.
        local.updateFbBet { current ->
            if (current.bet_date == dateDefault.id) current
            else current.copy(bet_date = dateDefault.id, extractions = listOf())
        }
        loaded.value = true
    }

    if (!loaded.value) {
        AppLoader()
        return
    }

    // Extractions are identified by lottery plus extraction_time. A tap adds the lottery when no
    // match exists and otherwise removes every match, so repeated taps switch it on and off.
    fun toggleLottery(lottery: JbLottery) {
        local.updateFbBet { fbState ->
            val selected = fbState.extractions.any {
                it.lottery == lottery.lottery && it.extraction_time == lottery.extraction_time
            }
            val newExtractions = if (!selected) {
                fbState.extractions + lottery
            } else {
                fbState.extractions.filterNot {
                    it.lottery == lottery.lottery && it.extraction_time == lottery.extraction_time
                }
            }
            fbState.copy(extractions = newExtractions)
        }
    }

    // Builds the cross product of selected extractions and copy hunches. For example, 2
    // extractions and 3 hunches give 6 items, each with a fresh UUID, the bet date and that
    // extraction's lottery fields. They are appended to the existing pule_items rather than
    // replacing them.
    fun handleAdvance() {
        val pules = betState.extractions.flatMap { lottery ->
            copyHunches.map { hunch ->
                JbPuleItem(
                    id = UUID.randomUUID().toString(),
                    bet_date = betState.bet_date,
                    lottery = lottery.lottery,
                    extraction_time = lottery.extraction_time,
                    lottery_label = lottery.label,
                    market_label = hunch.market_label,
                    market = hunch.market,
                    hunches = hunch.hunches,
                    cotation = hunch.cotation,
                    unit_amount = parseAmount(hunch.unit_amount).toFloat(),
                    award_amount = parseAmount(hunch.award_amount).toFloat(),
                    bet_amount = parseAmount(hunch.bet_amount).toFloat(),
                    awards = hunch.awards,
                    award_label = hunch.award_label
                )
            }
        }
        local.updateFbBet { it.copy(pule_items = it.pule_items + pules) }
        // The client default name and pin gift number are cleared before navigating to "fb-pule".
        local.clearClientDefaultName()
        local.clearPinGiftNumber()
        controller?.navigate("fb-pule")
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // HEADER
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { controller?.popBackStack() }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                }
                Text(text = "Repetir", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }

            // FILTRO DIA
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .padding(bottom = 8.dp)
            ) {
                Text(text = "Dia da aposta", color = Gray400, fontSize = 13.sp)
                // Choosing a date also empties the extractions. The new bet_date changes
                // dateDefault, which starts the fetch effect again.
                Select(
                    displayLabel = dateDefault?.label ?: "Hoje",
                    options = dateList,
                    modifierInput = Modifier.fillMaxWidth()
                ) { item ->
                    local.updateFbBet { it.copy(bet_date = item.id, extractions = listOf()) }
                }
            }

            // LISTA DE LOTERIAS
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
            ) {
                // LazyColumn item keys must be unique, so favoriteExtractionKey has to tell every
                // extraction in the list apart.
                items(listFav, key = { it.key }) { item ->
                    val selected = keysSelected.contains(item.key)

                    // The row colours come from keysSelected, and a tap anywhere outside the star
                    // toggles the selection.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(if (selected) Green500 else Gray200)
                            .border(1.dp, if (selected) Green600 else Gray200)
                            .clickable { toggleLottery(item.lottery) }
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = item.lottery.label,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = item.lottery.extraction_time, fontSize = 16.sp)
                            Spacer(modifier = Modifier.size(10.dp))
                            // Tapping the star changes only the favourite set. The list is then
                            // rebuilt and re-sorted, so the row moves into or out of the top
                            // group.
                            Icon(
                                imageVector = if (item.favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                                contentDescription = "Favoritar extração",
                                modifier = Modifier
                                    .size(24.dp)
                                    .clickable { local.toggleFavoriteExtraction(item.key) },
                                tint = if (item.favorite) ColorCanceled else Gray400
                            )
                        }
                    }
                }

                // This trailing item is always added. The message appears only when there are no
                // lotteries, and the spacer keeps the last row clear of the button area.
                item {
                    if (listFav.isEmpty()) {
                        Text(
                            text = "Nenhuma loteria disponível no momento.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 30.dp),
                            color = Gray400,
                            fontSize = 16.sp
                        )
                    }
                    Spacer(modifier = Modifier.size(80.dp))
                }
            }

            // BOTÃO AVANÇAR FIXO
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp)
            ) {
                // Enabled only when at least one extraction and one hunch exist, so an advance
                // always produces items. The label counts extractions, not the pule items that
                // will be created.
                Button(
                    onClick = { handleAdvance() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = betState.extractions.isNotEmpty() && copyHunches.isNotEmpty(),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Green600)
                ) {
                    Text(
                        text = "AVANÇAR (${betState.extractions.size})",
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
