/*
 * Builds a Compose search screen that queries stocks and users as the user types and lists the
 * results in two card sections. A restartable effect keyed on the query text and the selected tab
 * waits out a short debounce, calls the search APIs and stores the results in remembered state;
 * that state drives the list. Quote, watchlist and auth flows from the container are collected
 * alongside, so price rows, the watched marker and the hidden self entry stay current. Row buttons
 * launch `addToWatchlist` and `toggleFollow` in the screen's coroutine scope.
 */
package com.oblera.mobile.ui.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Stock
import com.oblera.mobile.data.model.User
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.components.CodeTag
import com.oblera.mobile.ui.components.SectionLabel
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.theme.LocalRiseColors
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.changeStr
import com.oblera.mobile.util.fmt
import com.oblera.mobile.util.priceChange
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each pair is a tab key and its chip label; the key is what `tab` holds and what the checks on
 * "users", "stocks" and "all" below compare against.
 */
private val SEARCH_TABS = listOf("all" to "全部", "stocks" to "股票", "users" to "使用者")

/**
 * Search screen for stocks and users. The query field takes focus on entry;
 * tabs narrow the results to 全部 (all) / 股票 / 使用者. Stock results show the
 * live quote inline (price + change), and users can be followed from the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(container: AppContainer, nav: NavHostController) {
    // This scope is tied to the screen's composition, so add and follow calls launched from row
    // buttons are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val colors = LocalRiseColors.current
    // These three flows are collected with lifecycle awareness, so collection pauses while the
    // screen is stopped, and any emission recomposes the rows that read them.
    val items by container.watch.items.collectAsStateWithLifecycle()
    val quotes by container.quotes.quotes.collectAsStateWithLifecycle()
    val authUser by container.auth.user.collectAsStateWithLifecycle()

    var q by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf("all") }
    var stocks by remember { mutableStateOf<List<Stock>>(emptyList()) }
    var userHits by remember { mutableStateOf<List<User>>(emptyList()) }
    // The state holder is kept as an object, not only as a delegate, because `toggleFollow` takes
    // the holder itself; `following` reads and writes the same state.
    val followingState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var following by followingState
    // This stays false from the end of the debounce until the searches this tab needs have
    // finished; it gates the "not found" texts so an empty list is not reported as no match while
    // a request is still running.
    var ran by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // The "all" tab makes both of these true, while "stocks" or "users" makes only one true.
    val wantStocks = tab != "users"
    val wantUsers = tab != "stocks"
    val trimmed = q.trim()

    // Keyed on Unit, this runs once each time the screen enters composition. It focuses the field,
    // refreshes the watchlist, and then loads the followed ids.
    LaunchedEffect(Unit) {
        focus.requestFocus()
        container.watch.refresh()
        // Seed the followed set so users we already follow show as followed.
        following = try {
            container.api.following().map { it.id }.toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    // Any change to `q` or `tab` cancels the running block and starts a new one, so rapid typing
    // usually ends inside `delay` and never reaches the API.
    LaunchedEffect(q, tab) {
        val query = q.trim()
        // Debounce typing before hitting the API.
        if (query.isNotEmpty()) delay(250)
        // This is reset only after the debounce, just before the requests go out.
        ran = false
        // Stocks are searched on the "all" and "stocks" tabs. On "users", `stocks` keeps whatever
        // it last held, but that section is not shown.
        if (tab != "users") {
            // A failed request becomes an empty list, so errors show up as the "not found" text
            // rather than as a separate error state. A cancelled one (overtaken by the next
            // keystroke or tab) changes nothing.
            stocks = try {
                container.api.searchStocks(query)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
        // The stocks tab ends here without a user search, so `userHits` keeps its previous value
        // until a tab that shows users runs again.
        if (tab == "stocks") { ran = true; return@LaunchedEffect }
        // On "all" this request starts only after the stock search has returned, because both
        // calls run one after the other in the same coroutine.
        userHits = try {
            container.api.searchUsers(query)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        ran = true
    }

    // The set is rebuilt only when the watchlist emits, so each row's membership check is a set
    // lookup rather than a list scan.
    val watched = remember(items) { items.map { it.symbol }.toSet() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("搜尋") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) { Text("↶") }
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The Material search bar is used only for its input field. With `expanded` fixed to
            // false and an empty content lambda it never opens a results panel, and zero window
            // insets keep it from adding status-bar padding on top of the Scaffold's `inner`
            // padding.
            SearchBar(
                inputField = {
                    SearchBarDefaults.InputField(
                        query = q,
                        onQueryChange = { q = it },
                        onSearch = {},
                        expanded = false,
                        onExpandedChange = {},
                        placeholder = { Text("股票、使用者、題材…") },
                        leadingIcon = { Text("●") },
                        modifier = Modifier.focusRequester(focus),
                    )
                },
                expanded = false,
                onExpandedChange = {},
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                windowInsets = WindowInsets(0.dp),
            ) {}

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selecting a chip changes `tab`, which restarts the search effect and switches
                // which sections the list below emits.
                SEARCH_TABS.forEach { (value, label) ->
                    FilterChip(
                        selected = tab == value,
                        onClick = { tab = value },
                        label = { Text(label) },
                    )
                }
            }

            Spacer(Modifier.height(4.dp))
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
            ) {
                if (wantStocks) {
                    item(key = "stocks-header") { SectionLabel(if (trimmed.isEmpty()) "熱門標的" else "股票 ·「$trimmed」") }
                    // Example: with 10 stock hits, the "all" tab shows the first 6 and the
                    // "stocks" tab shows all 10.
                    val shown = if (tab == "all") stocks.take(6) else stocks
                    // This `when` has no else branch, so while the query is empty or the search is
                    // still pending with no rows, only the header and the gap are emitted.
                    when {
                        // All rows sit in one lazy item inside a single card, so they are composed
                        // together rather than one by one as they scroll into view.
                        shown.isNotEmpty() -> item(key = "stocks-card") {
                            ElevatedCard {
                                Column {
                                    shown.forEachIndexed { i, st ->
                                        if (i > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 15.dp))
                                        // A symbol with no quote in the map yields null; the price
                                        // then shows a dash and the change text is left out.
                                        val qte = quotes[st.symbol]
                                        val pc = priceChange(qte)
                                        val dir = colors.of(pc.dir, MaterialTheme.colorScheme.outline)
                                        val onWatch = st.symbol in watched
                                        Row(
                                            Modifier
                                                .fillMaxWidth()
                                                .clickable { nav.navigate(Routes.stock(st.symbol)) }
                                                .padding(horizontal = 15.dp, vertical = 10.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Column(Modifier.weight(1f)) {
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    Text(st.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                                                    Spacer(Modifier.width(6.dp))
                                                    CodeTag(st.symbol)
                                                }
                                                Spacer(Modifier.height(2.dp))
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    Text(
                                                        "${st.industry} · ${qte?.let { fmt(it.price) } ?: "—"} ",
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                        style = MaterialTheme.typography.labelMedium,
                                                    )
                                                    if (qte != null) {
                                                        Text(
                                                            changeStr(pc.chg, pc.pct),
                                                            color = dir,
                                                            fontWeight = FontWeight.SemiBold,
                                                            style = tabular(MaterialTheme.typography.labelMedium),
                                                        )
                                                    }
                                                }
                                            }
                                            // A symbol already on the watchlist gets a button that
                                            // does nothing and only shows its label.
                                            if (onWatch) {
                                                TextButton(onClick = {}) { Text("已在清單") }
                                            } else {
                                                // After the add completes, the row flips to the
                                                // watched label only once the watchlist flow emits
                                                // the new item and `watched` is rebuilt.
                                                TextButton(onClick = { scope.launch { addToWatchlist(container, st) } }) { Text("＋ 新增") }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        trimmed.isNotEmpty() && ran -> item(key = "stocks-empty") {
                            Text(
                                "找不到相符的股票",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                            )
                        }
                    }
                    item(key = "stocks-gap") { Spacer(Modifier.height(12.dp)) }
                }

                if (wantUsers) {
                    item(key = "users-header") { SectionLabel(if (trimmed.isEmpty()) "推薦使用者" else "使用者 ·「$trimmed」") }
                    // The signed-in user is dropped from the hits. While `authUser` is null, its
                    // id is null, so no hit with a non-null id is removed.
                    val hits = userHits.filter { it.id != authUser?.id }
                    when {
                        hits.isNotEmpty() -> item(key = "users-card") {
                            ElevatedCard {
                                Column {
                                    hits.forEachIndexed { i, u ->
                                        if (i > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 15.dp))
                                        // `on` is read from the followed set at composition time
                                        // and passed to `toggleFollow`, so the action follows the
                                        // label the user saw.
                                        val on = u.id in following
                                        Row(
                                            Modifier
                                                .fillMaxWidth()
                                                .clickable { nav.navigate(Routes.user(u.id)) }
                                                .padding(horizontal = 15.dp, vertical = 10.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Avatar(u.name, 36.dp)
                                            Spacer(Modifier.width(12.dp))
                                            Column(Modifier.weight(1f)) {
                                                Text(u.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                                                Spacer(Modifier.height(2.dp))
                                                Text(
                                                    "查看關注清單與動態",
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    style = MaterialTheme.typography.labelMedium,
                                                )
                                            }
                                            TextButton(onClick = {
                                                // The local set changes only after the API call
                                                // returns. A failure leaves the button label as it was.
                                                scope.launch { toggleFollow(on, container, followingState, u) }
                                            }) {
                                                Text(if (on) "已追蹤" else "追蹤")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // As with stocks, this shows only for a non-empty query after the user
                        // search has finished with no hits left after filtering.
                        trimmed.isNotEmpty() && ran -> item(key = "users-empty") {
                            Text(
                                "找不到相符的使用者",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
