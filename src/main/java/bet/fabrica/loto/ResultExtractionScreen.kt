/*
 * Loads one day's lottery groups from the server and shows them as a collapsible list in which the
 * user marks single extractions, then opens the results screen for the marked ones.
 * getJbAllExtractions fetches on the IO dispatcher, a LaunchedEffect stores the groups, and a
 * loaded flag shows a loader until that finishes. Selection and favourites live in the auth object
 * from LocalAuth and change only through its toggle methods. Both the extraction rows and
 * selectedCount look them up by resultExtractionKey strings. Which groups are open is local state
 * of the composable.
 */
package bet.fabrica.loto

import android.util.Log
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lottery "A" with extraction "10h" gives "A|10h"; the row lookup, selectedCount and
 * toggleResultExtraction all rely on this one format, so keys already held in resultSelection stop
 * matching if it changes.
 */
fun resultExtractionKey(lottery: String, extraction: String): String = "$lottery|$extraction"

/**
 * Returns the body only for a successful HTTP status; a failed status, a null body or any thrown
 * exception all come back as null, which the screen shows as a load failure.
 */
suspend fun getJbAllExtractions(token: String?, operator: String?, date: String?): JbAllExtractionsResponse? =
    withContext(Dispatchers.IO) {
        try {
            val response = RetrofitClient.apiService.getJbAllExtractions(token, operator, date)
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            // Only the exception message is logged before falling back to null.
            Log.d("AllExtractions", e.message.toString())
            null
        }
    }

/**
 * With a null date the screen leaves by popping the back stack; with no navController it stays on
 * the loader, since the button also needs the controller to navigate.
 */
@Composable
fun ResultExtractionScreen(navController: NavController? = null, date: String? = null) {
    val auth = LocalAuth.current
    val token = auth.user_token.collectAsState()
    val selected = auth.resultSelection.collectAsState()
    val favorites = auth.favoriteResultGroups.collectAsState()
    val groups = remember { mutableStateOf<List<JbResultGroup>>(emptyList()) }
    val loadFailed = remember { mutableStateOf(false) }
    // Stays false until the effect below finishes, so the first composition shows AppLoader; with
    // a null date it never turns true.
    val loaded = remember { mutableStateOf(false) }

    // A primeira loteria abre aberta e as demais ficam fechadas.
    val openGroups = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Carrega as loterias do dia; sem data, volta à tela anterior.
    LaunchedEffect(date) {
        if (date == null) navController?.popBackStack() else {
            val r = getJbAllExtractions(token.value, auth.operator.value, date)
            // A null response becomes an empty list with loadFailed true, while a successful empty
            // list keeps loadFailed false, so the two cases show different messages.
            groups.value = r?.groups ?: emptyList()
            loadFailed.value = r == null
            // Opens the first group in server order, not in displayed order; with server order
            // [A,B,C] and C a favourite, the list shows C first but A is the open group.
            groups.value.firstOrNull()?.let { openGroups.value = setOf(it.id) }
            loaded.value = true
        }
    }

    if (!loaded.value) {
        AppLoader()
        return
    }

    // sortedWith is stable and true sorts above false in descending order, so favourites come
    // first and each part keeps server order: [A,B,C] with favourite C gives [C,A,B]. It is
    // recomputed only when the groups or favourites change.
    val displayedGroups = remember(groups.value, favorites.value) {
        groups.value.sortedWith(compareByDescending { it.id in favorites.value })
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.White), contentAlignment = Alignment.TopStart) {

        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenHeader(navController, "EXTRAÇÕES")

            LazyColumn(modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 15.dp)) {

                // Each group emits a header item keyed by its id, then one item per extraction
                // while open; those keys are prefixed with the group id so the same
                // lottery|extraction pair in two groups cannot give duplicate LazyColumn keys.
                displayedGroups.forEach { group ->
                    item(key = group.id) {
                        val isOpen = group.id in openGroups.value
                        val isFav = group.id in favorites.value
                        // The number of this group's extractions that are marked; it is shown
                        // beside the star only when above zero.
                        val chipCount = selectedCount(selected, group)

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp)
                                .background(Gray200)
                                .clickable { openGroups.value = openGroups.value.toggle(group.id) }
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(group.label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (chipCount > 0) {
                                    Text(
                                        text = chipCount.toString(),
                                        color = Green600,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Spacer(Modifier.size(10.dp))
                                }
                                Icon(
                                    imageVector = if (isFav) Icons.Filled.Star else Icons.Filled.StarBorder,
                                    contentDescription = "Favoritar loteria",
                                    modifier = Modifier
                                        .size(22.dp)
                                        .clickable { auth.toggleFavoriteResultGroup(group.id) },
                                    tint = if (isFav) ColorCanceled else Gray400,
                                )
                                Spacer(Modifier.size(8.dp))
                                Icon(
                                    imageVector = if (isOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                    contentDescription = if (isOpen) "Fechar" else "Abrir",
                                    modifier = Modifier.size(22.dp),
                                )
                            }
                        }
                    }

                    // Closed groups emit no extraction items at all, only their header.
                    if (group.id in openGroups.value) {
                        items(
                            count = group.extractions.size,
                            key = { index ->
                                val ext = group.extractions[index]
                                "${group.id}:${resultExtractionKey(ext.lottery, ext.extraction)}"
                            },
                        ) { index ->
                            val ex = group.extractions[index]
                            val key = resultExtractionKey(ex.lottery, ex.extraction)
                            // Selection is matched by key, not by object, so a row counts as
                            // marked whenever its lottery|extraction string is in the shared set.
                            val isSel = key in selected.value
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 2.dp)
                                    .background(if (isSel) Green500 else Color.White)
                                    .clickable { auth.toggleResultExtraction(key) }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = "Marcada",
                                        modifier = Modifier.size(18.dp),
                                        tint = if (isSel) Green600 else Gray400,
                                    )
                                    Spacer(Modifier.size(10.dp))
                                    Text(ex.label, fontSize = 15.sp)
                                }
                                // An extraction that is not finished shows its name with
                                // "aguardando" in grey, but it can still be marked.
                                Text(
                                    text = if (ex.finished) ex.extraction else "${ex.extraction} · aguardando",
                                    color = if (ex.finished) Color.Black else Gray400,
                                    fontSize = 15.sp,
                                )
                            }
                        }
                    }
                }

                // This trailing item is always present; the message appears only when there are no
                // groups, and the spacer keeps room at the end of the list.
                item {
                    if (displayedGroups.isEmpty()) {
                        Text(
                            text = if (loadFailed.value) "Não foi possível carregar as extrações. Verifique a conexão e tente novamente." else "Nenhuma extração neste dia.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 30.dp),
                            color = Gray400,
                            fontSize = 16.sp,
                        )
                    }
                    Spacer(Modifier.size(20.dp))
                }
            }

            // Barra inferior: desativada até haver extrações marcadas.
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Date is non-null here, because a null date never sets loaded and so never
                // reaches this button. The button is enabled whenever the shared selection is
                // non-empty, and its count is the size of that whole set, not only of the keys
                // shown for this day.
                Button(
                    onClick = { navController?.navigate("result-draws/$date") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = selected.value.isNotEmpty(),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(Green600),
                ) {
                    Text(
                        text = "VER RESULTADOS (${selected.value.size})",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Returns a new set rather than changing this one, so assigning it to a state value is seen as a
 * change: {a} toggled with a gives {}, and toggled with b gives {a,b}.
 */
private fun Set<String>.toggle(id: String): Set<String> = if (id in this) {
    this - id
} else {
    this + id
}

/**
 * Counts this group's extractions whose key is in the selection; with three extractions of which
 * two keys are marked, it returns 2.
 */
private fun selectedCount(selected: State<Set<String>>, group: JbResultGroup): Int = group.extractions.count { ex ->
    resultExtractionKey(ex.lottery, ex.extraction) in selected.value
}
