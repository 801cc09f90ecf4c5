/*
 * Renders the watchlist tab: a live header showing the market session, group and sort chips, one
 * swipeable card per watched stock, and the sheets and dialogs that act on a chosen row. WatchTab
 * collects the watch and quote store flows and passes the filtered, sorted list to WatchRow. Taps,
 * long presses and swipes on a row only set local state (selected, removing, alertSymbol). The
 * action sheet, the remove confirmation, the alert sheet and the group manager are then drawn from
 * that state after the Scaffold. Store changes (refresh, group, sort, reorder, membership,
 * removal) go through container.watch, and its flows then recompose the screen.
 */
package com.oblera.mobile.ui.screens.watch

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.data.model.WatchItem
import com.oblera.mobile.data.store.selectVisibleItems
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.components.CodeTag
import com.oblera.mobile.ui.components.EmptyState
import com.oblera.mobile.ui.components.PctBadge
import com.oblera.mobile.ui.components.PulseDot
import com.oblera.mobile.ui.components.TrendLine
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.screens.alerts.AlertSheet
import com.oblera.mobile.ui.screens.groups.GroupManagerSheet
import com.oblera.mobile.ui.theme.LocalRiseColors
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.Direction
import com.oblera.mobile.util.fmt
import com.oblera.mobile.util.priceChange

import kotlinx.coroutines.launch

/**
 * Each pair holds the sort key and its chip label; the key is passed to setSort and compared
 * against the collected sort value to mark the selected chip.
 */
private val SORT_OPTIONS = listOf("custom" to "自訂", "chg" to "漲跌幅", "vol" to "成交量", "dist" to "距目標")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchTab(container: AppContainer, nav: NavHostController) {
    // Used for store calls from click handlers, which cannot suspend; the coroutines are cancelled
    // when WatchTab leaves composition.
    val scope = rememberCoroutineScope()
    val items by container.watch.items.collectAsStateWithLifecycle()
    val groups by container.watch.groups.collectAsStateWithLifecycle()
    val activeGroup by container.watch.activeGroup.collectAsStateWithLifecycle()
    val sort by container.watch.sort.collectAsStateWithLifecycle()
    val loading by container.watch.loading.collectAsStateWithLifecycle()
    val loadedOnce by container.watch.loadedOnce.collectAsStateWithLifecycle()
    // Live quotes are read here only so the visible list is recomputed on each quote update, since
    // some sort modes depend on current prices.
    val quotes by container.quotes.quotes.collectAsStateWithLifecycle()
    val connState by container.quotes.connState.collectAsStateWithLifecycle()
    val session by container.quotes.session.collectAsStateWithLifecycle()

    // Keyed on Unit, so this runs once per entry into composition, not on recomposition;
    // refreshGroups starts only after refresh returns, because both run in the same coroutine.
    LaunchedEffect(Unit) {
        container.watch.refresh()
        container.watch.refreshGroups()
    }

    // Recomputed whenever items, group, sort or quotes change, so a quote tick can reorder rows
    // under the chg or dist sorts.
    val visible = remember(items, activeGroup, sort, quotes) { selectVisibleItems(items, activeGroup, sort, quotes) }
    // Row-level UI state: selected opens the action sheet, removing opens the confirm dialog,
    // alertSymbol opens the alert sheet and managingGroups opens the group manager; setting each
    // one back to null or false closes that overlay.
    var selected by remember { mutableStateOf<WatchItem?>(null) }
    var removing by remember { mutableStateOf<WatchItem?>(null) }
    var alertSymbol by remember { mutableStateOf<String?>(null) }
    var managingGroups by remember { mutableStateOf(false) }

    // Branch order sets priority: a reconnecting stream overrides every session label, so an open
    // session while reconnecting still shows the reconnecting text. Any session other than closed,
    // open or pre falls to the last label.
    val subtitle = when {
        connState == "reconnecting" -> "連線中…"
        session == "closed" -> "已收盤"
        session == "open" -> "${items.size} 檔關注中"
        session == "pre" -> "盤前"
        else -> "盤後"
    }
    // The pulse dot is animated and tinted with the up color only when both the session is open
    // and the quote stream is live.
    val openLive = session == "open" && connState == "live"
    val sessionLabel = when (session) {
        "open" -> "台股盤中"
        "closed" -> "台股休市"
        else -> "台股"
    }
    // Pinned, so the top bar never scrolls away; the nestedScroll modifier below feeds list
    // scrolling into this behavior.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    // WindowInsets(0) means the Scaffold adds no system-bar insets to its content, so inner
    // padding only accounts for the top bar.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = { TopAppBar(title = ComposableSingletonsWatchScreenKt.watchTitle, scrollBehavior = scrollBehavior) },
        floatingActionButton = {
            FloatingActionButton(onClick = { nav.navigate(Routes.SEARCH) }, content = ComposableSingletonsWatchScreenKt.searchIcon)
        },
        contentWindowInsets = WindowInsets(0),
    ) { inner ->
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = { scope.launch { container.watch.refresh() } },
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            // The 96.dp bottom padding leaves room under the last row, where the floating search
            // button sits.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header is a single keyed item, so it scrolls with the list and keeps its
                // identity across updates.
                item(key = "header") {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
                            PulseDot(color = if (openLive) LocalRiseColors.current.up else MaterialTheme.colorScheme.outline, pulsing = openLive)
                            Spacer(Modifier.width(8.dp))
                            Text(sessionLabel, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(8.dp))
                            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                        }
                        LazyRow(
                            contentPadding = PaddingValues(vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The all chip shows the total count of items, not the count of
                            // visible rows.
                            item {
                                FilterChip(selected = activeGroup == "all", onClick = { container.watch.setGroup("all") }, label = { Text("全部 ${items.size}") })
                            }
                            // Group chips are keyed by id, so ids must be unique within groups or
                            // the lazy row rejects duplicate keys.
                            items(groups, key = { it.id }) { g ->
                                FilterChip(selected = activeGroup == g.id, onClick = { container.watch.setGroup(g.id) }, label = { Text(g.name) })
                            }
                            // Never shown as selected; it only opens the group manager, and its
                            // label changes when no groups exist yet.
                            item {
                                FilterChip(selected = false, onClick = { managingGroups = true }, label = { Text(if (groups.isEmpty()) "＋ 新增分組" else "管理分組") })
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            SORT_OPTIONS.forEach { (key, label) ->
                                FilterChip(selected = sort == key, onClick = { container.watch.setSort(key) }, label = { Text(label) })
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                }
                // Rows are keyed by symbol, so each symbol may appear only once in visible; the
                // key keeps each row's swipe state and chart with its stock when the order
                // changes.
                items(visible, key = { it.symbol }) { item ->
                    WatchRow(
                        container = container,
                        item = item,
                        onClick = { selected = item },
                        onLongClick = { selected = item },
                        onRemove = { removing = item },
                    )
                }
                // Gated on loadedOnce so the empty state does not flash before the first load
                // finishes.
                if (visible.isEmpty() && loadedOnce) {
                    item(key = "empty") {
                        EmptyState("此分類還沒有股票", cta = "＋ 加入關注", onCta = { nav.navigate(Routes.SEARCH) })
                    }
                }
            }
        }
    }

    // onAlert and onRemove clear selected before opening the next overlay, so the action sheet and
    // the alert sheet or dialog are never shown together.
    selected?.let { item ->
        RowActionSheet(
            container = container,
            item = item,
            onDismiss = { selected = null },
            onAlert = { selected = null; alertSymbol = item.symbol },
            onRemove = { selected = null; removing = item },
        )
    }

    // Confirming clears removing first, so the dialog closes at once; the removal runs in the
    // background and its result is not awaited here.
    removing?.let { item ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = { removing = null; scope.launch { container.watch.removeSymbol(item.symbol) } }, content = ComposableSingletonsWatchScreenKt.removeButtonText)
            },
            dismissButton = { TextButton(onClick = { removing = null }, content = ComposableSingletonsWatchScreenKt.cancelButtonText) },
            title = ComposableSingletonsWatchScreenKt.removeDialogTitle,
            text = { Text("確定要將「${item.stock.name}」移出關注清單嗎？") },
        )
    }

    alertSymbol?.let { symbol ->
        AlertSheet(container = container, symbol = symbol, onDismiss = { alertSymbol = null })
    }

    if (managingGroups) {
        GroupManagerSheet(container = container, onDismiss = { managingGroups = false })
    }
}

/**
 * Draws one stock card. The live quote is preferred over the snapshot in item.quote, and a short
 * background tint follows each price flash. Swiping from end to start only raises onRemove and
 * never leaves the card dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WatchRow(
    container: AppContainer,
    item: WatchItem,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onRemove: () -> Unit,
) {
    val rise = LocalRiseColors.current
    // Each row collects the quote and flash maps itself, so a price tick recomposes the rows
    // rather than rebuilding the list.
    val quotes by container.quotes.quotes.collectAsStateWithLifecycle()
    val flash by container.quotes.flash.collectAsStateWithLifecycle()
    val live = quotes[item.symbol]
    val q = live ?: item.quote
    val dir = flash[item.symbol]
    // Starts as an empty list and is filled when the series fetch returns; keyed on symbol, so the
    // fetch reruns only if this row's symbol changes.
    val bars by produceState<List<KBar>>(initialValue = emptyList(), item.symbol) { value = container.series.series(item.symbol) }
    val chg = priceChange(q)
    val outline = MaterialTheme.colorScheme.outline
    // The color comes from the change direction, with outline as the neutral fallback; the same
    // color is used for the trend line and the percent badge.
    val dirColor = rise.of(chg.dir, neutral = outline)
    // Only DOWN gets the down arrow; flat and up changes both show the up arrow.
    val arrow = if (chg.dir == Direction.DOWN) "▼" else "▲"
    // A flash entry tints the card at 16% alpha of the up or down color. With no entry for the
    // symbol, the target becomes transparent and the animation fades back over 160 ms.
    val flashBg = when (dir) {
        Direction.UP -> rise.up.copy(alpha = 0.16f)
        Direction.DOWN -> rise.down.copy(alpha = 0.16f)
        else -> Color.Transparent
    }
    val bg by animateColorAsState(flashBg, tween(160), label = "quoteFlash")

    // Returning false rejects every settle, so the card springs back after a swipe. The
    // end-to-start swipe only calls onRemove, which leaves removal to the confirm dialog.
    val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        if (v == SwipeToDismissBoxValue.EndToStart) onRemove()
        false
    })
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        backgroundContent = ComposableSingletonsWatchScreenKt.swipeRemoveBackground,
    ) {
        ElevatedCard {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bg)
                    .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                    .padding(horizontal = 15.dp, vertical = 13.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.stock.name, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.width(7.dp))
                            CodeTag(item.symbol)
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // At most three avatars are drawn, but the count shows every watcher:
                            // 5 watchers give 3 avatars and the text "5".
                            if (item.watchers.isNotEmpty()) {
                                val shown = item.watchers.take(3)
                                shown.forEachIndexed { i, u ->
                                    Avatar(u.name, size = 19.dp, fontSize = 9.5.sp, showBorder = true, borderColor = MaterialTheme.colorScheme.surfaceContainerLow, modifier = if (i == 0) Modifier else Modifier.padding(start = 0.dp))
                                    if (i < shown.size - 1) Spacer(Modifier.width(2.dp))
                                }
                                Spacer(Modifier.width(5.dp))
                                Text("${item.watchers.size} 位好友關注", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            } else {
                                // With no watchers, volume is shown instead, and it is taken from
                                // the live quote only, so it reads 0 until a live quote arrives.
                                Text(
                                    "量 ${fmt(live?.volume ?: 0.0, 0)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall.tabular(),
                                )
                            }
                        }
                    }
                    TrendLine(bars, color = dirColor)
                    Spacer(Modifier.width(11.dp))
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            fmt(chg.price),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium.tabular(),
                        )
                        Spacer(Modifier.height(3.dp))
                        PctBadge(chg.pct, color = dirColor, arrow = arrow)
                    }
                }
                // The target line appears only when a target is set and at least one alert exists;
                // a missing distance hides just the distance text.
                if (item.target != null && item.alertCount > 0) {
                    val dist = item.distancePct
                    Spacer(Modifier.height(11.dp))
                    HorizontalDivider()
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.NotificationsActive, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(7.dp))
                        Text(
                            "目標 ${fmt(item.target)}",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium.tabular(),
                        )
                        if (dist != null) {
                            Spacer(Modifier.width(7.dp))
                            // The sign is dropped, so -3.24 and 3.24 both show as 3.2%, with no
                            // hint of the direction to the target.
                            Text(
                                "距 ${"%.1f".format(kotlin.math.abs(dist))}%",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium.tabular(),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Row 操作選單：設定提醒、自訂排序、分組勾選、移除。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RowActionSheet(
    container: AppContainer,
    item: WatchItem,
    onDismiss: () -> Unit,
    onAlert: () -> Unit,
    onRemove: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val groups by container.watch.groups.collectAsStateWithLifecycle()
    val items by container.watch.items.collectAsStateWithLifecycle()
    val sort by container.watch.sort.collectAsStateWithLifecycle()
    val activeGroup by container.watch.activeGroup.collectAsStateWithLifecycle()
    // Looked up again in the latest items so the group checkboxes follow store updates; if the
    // symbol is no longer listed, the passed-in item is used instead.
    val current = items.find { it.symbol == item.symbol } ?: item
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Manual reordering is offered only under custom sort on the all group, where positions in the
    // full items list are the ones being moved.
    val customReorder = sort == "custom" && activeGroup == "all"
    // Read at composition to enable or grey out the move entries; -1 (symbol not found) disables
    // both.
    val idx = items.indexOfFirst { it.symbol == item.symbol }

    // The index is recomputed at click time and the move is ignored when it would leave the list.
    // Example: items A, B, C, moving C by -1 gives from 2 and to 1; C is removed to leave A, B,
    // then inserted at 1 to give A, C, B. The whole symbol order is sent, and a failure is shown
    // as a toast with the exception message or a fallback text.
    fun move(delta: Int) {
        val from = items.indexOfFirst { it.symbol == item.symbol }
        val to = from + delta
        if (from < 0 || to < 0 || to > items.lastIndex) return
        val ordered = items.map { it.symbol }.toMutableList()
        val moved = ordered.removeAt(from)
        ordered.add(to, moved)
        scope.launch {
            try {
                container.watch.reorder(ordered)
            } catch (e: Exception) {
                container.toast.show(e.message ?: "排序更新失敗")
            }
        }
    }

    // Skipping the partial state opens the sheet fully expanded at once.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        Text(
            "${item.stock.name}  ${item.symbol}",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        )
        ListItem(
            headlineContent = ComposableSingletonsWatchScreenKt.setAlertHeadline,
            modifier = Modifier.clickable { onAlert() },
            leadingContent = ComposableSingletonsWatchScreenKt.setAlertIcon,
            colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
        )
        // Up is enabled when idx > 0, down when idx is before the last index; in a one-item list
        // both are disabled.
        if (customReorder) {
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Text(
                "自訂排序",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
            ListItem(
                headlineContent = { Text("上移", color = if (idx > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline) },
                modifier = Modifier.clickable(enabled = idx > 0) { move(-1) },
                leadingContent = ComposableSingletonsWatchScreenKt.moveUpIcon,
                colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
            )
            ListItem(
                headlineContent = { Text("下移", color = if (idx in 0 until items.size - 1) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline) },
                modifier = Modifier.clickable(enabled = idx in 0 until items.size - 1) { move(1) },
                leadingContent = ComposableSingletonsWatchScreenKt.moveDownIcon,
                colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
            )
        }
        if (groups.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            Text(
                "加入分組",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
            // Each checkbox reflects whether current lists the group id; toggling sends the new
            // state to the store, and the box changes once the items flow reports the new
            // membership.
            groups.forEach { g ->
                val inGroup = current.groups.contains(g.id)
                ListItem(
                    headlineContent = { Text(g.name) },
                    leadingContent = {
                        Box(Modifier.size(10.dp).background(parseHexColor(g.color), CircleShape))
                    },
                    trailingContent = {
                        Checkbox(
                            checked = inGroup,
                            onCheckedChange = { checked ->
                                scope.launch { container.watch.setGroupMembership(g.id, item.symbol, checked) }
                            },
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
                )
            }
        }
        // Remove is always offered last, below the optional sections, and hands off to the
        // caller's confirm flow instead of removing directly.
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        ListItem(
            headlineContent = ComposableSingletonsWatchScreenKt.removeHeadline,
            modifier = Modifier.clickable { onRemove() },
            leadingContent = ComposableSingletonsWatchScreenKt.removeIcon,
            colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
        )
        // Leaves space below the last entry at the bottom of the sheet.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Parses with the platform color parser, which takes #RRGGBB, #AARRGGBB and a few color names. Any
 * exception, including on an empty or malformed string, returns the fixed fallback color.
 */
fun parseHexColor(hex: String): androidx.compose.ui.graphics.Color = try {
    androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(hex))
} catch (_: Exception) {
    androidx.compose.ui.graphics.Color(0xFF2F6EA8)
}
