/*
 * Builds the detail page for one stock symbol: a price header with a basic-information card, chart
 * controls and chart, a moving-average panel, the stock's watch groups, its price alerts, the
 * friends watching it and its latest daily bars. Data comes from StockDetailViewModel flows and
 * from the shared quote and watch stores in AppContainer, all collected with lifecycle awareness.
 * StockDetailScreen owns the UI state holders and passes them to the section composables, which
 * change them through the small read and write helpers at the end. Group, watch and alert changes
 * run on the screen's coroutine scope or in the view model. Afterwards the watch store is
 * refreshed or the view model reloaded, so the page redraws from new data.
 */
package com.oblera.mobile.ui.screens.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.ui.components.ChartAlertLine
import com.oblera.mobile.ui.components.ChartMode
import com.oblera.mobile.ui.screens.alerts.AlertSheet
import com.oblera.mobile.ui.theme.LocalRiseColors
import com.oblera.mobile.util.Direction
import com.oblera.mobile.util.priceChange
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.WatchItem
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.ui.text.font.FontWeight
import com.oblera.mobile.util.PriceChange
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.oblera.mobile.R
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.model.Stock
import com.oblera.mobile.data.model.User
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.components.PulseDot
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.theme.RiseColors
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.fmt
import kotlin.math.abs
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.filled.Check
import com.oblera.mobile.ui.screens.watch.parseHexColor
import androidx.compose.foundation.ExperimentalFoundationApi
import com.oblera.mobile.ui.components.CodeTag
import com.oblera.mobile.util.dirOf
import com.oblera.mobile.util.shortDate

/**
 * Entry composable for one symbol's page. The dialogs and alert sheets are composed after the
 * Scaffold, and each one is driven by a single nullable or boolean state holder declared below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockDetailScreen(container: AppContainer, nav: NavHostController, symbol: String) {
    // This scope is tied to the screen's time in composition, so group and watch calls launched on
    // it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The key includes the symbol, so each stock gets its own view model in the store. The factory
    // lambda runs only when no view model exists for that key yet.
    val vm: StockDetailViewModel = viewModel(key = "stock-$symbol") {
        StockDetailViewModel(container, symbol)
    }
    // Some flows are kept as State objects as well as delegated values. Sections such as the top
    // bar and the groups card then read .value themselves, so the read happens inside their own
    // composition.
    val stockState = vm.stock.collectAsStateWithLifecycle()
    val stock by stockState
    val kbars by vm.kbars.collectAsStateWithLifecycle()
    val alertsState = vm.alerts.collectAsStateWithLifecycle()
    val alerts by alertsState
    val watchersState = vm.watchers.collectAsStateWithLifecycle()
    val watchers by watchersState
    val loading by vm.loading.collectAsStateWithLifecycle()
    // Quotes, session and watch data come from the container, so changes made elsewhere, for
    // example on the watchlist, show up here without a reload of this screen.
    val quotes by container.quotes.quotes.collectAsStateWithLifecycle()
    val session by container.quotes.session.collectAsStateWithLifecycle()
    val watchItems by container.watch.items.collectAsStateWithLifecycle()
    val groups = container.watch.groups.collectAsStateWithLifecycle()
    val colors = LocalRiseColors.current
    // This is null when the quote map has no entry for the symbol; the price figures then fall
    // back to the bars below.
    val q = quotes[symbol]
    // Membership is derived from the shared watch items, so the star and the groups card change as
    // soon as the watch store refreshes.
    val watchItem = watchItems.firstOrNull { it.symbol == symbol }
    val inWatchlist = watchItem != null
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition. Groups are always refreshed here.
    LaunchedEffect(Unit) {
        container.watch.refreshGroups()
        // Items may already be loaded (by the watchlist); refresh only when they haven't been loaded yet.
        if (!container.watch.loadedOnce.value) container.watch.refresh()
    }

    // These flags live in the composition rather than in the view model, so they reset when the
    // screen leaves composition.
    var showAlertSheet by remember { mutableStateOf(false) }
    var showWatchlistSheet by remember { mutableStateOf(false) }
    var membershipGroupId by remember { mutableStateOf("") }
    // Several holders are kept as MutableState objects, not only as delegates, because
    // SegmentedButtons, the chart card and the alert helpers write into them directly.
    val rangeIdxState = remember { mutableStateOf(0) }
    var rangeIdx by rangeIdxState
    val chartModeState = remember { mutableStateOf(ChartMode.CANDLE) }
    var chartMode by chartModeState
    val editingAlertState = remember { mutableStateOf<Alert?>(null) }
    var editingAlert by editingAlertState
    var creatingAlert by remember { mutableStateOf(false) }
    val deletingAlertState = remember { mutableStateOf<Alert?>(null) }
    var deletingAlert by deletingAlertState
    val quickAlertState = remember { mutableStateOf<Double?>(null) } // 圖表長按帶入價 → 快速建價格警報
    var quickAlert by quickAlertState
    val quickPeriodState = remember { mutableStateOf<Pair<Double, String>?>(null) } // 選價後「編輯」(價, 條件) → 開表單帶入價
    var quickPeriod by quickPeriodState
    // 群組：切換中、新群組表單與名稱
    val groupBusy = remember { mutableStateOf(false) }
    // addingGroup shows the inline new-group form and also hides the new-group chip. It is cleared
    // by Cancel or by a successful create. groupBusy is shared by every group request, so only one
    // runs at a time.
    val addingGroup = remember { mutableStateOf(false) }
    val newGroupName = remember { mutableStateOf("") }
    // 快速建價格警報：開表單帶入長按價，免手動輸入
    val creatingQuickAlert = vm.creatingQuickAlert.collectAsStateWithLifecycle()

    // The latest bar is the fallback source for the current price when no quote exists.
    val last = kbars.lastOrNull()
    // The price falls back from the live quote to the last bar's close, then to 0.0 when there is
    // neither.
    val current = (q?.price ?: last?.close) ?: 0.0
    // The previous close is the quote's prevClose, else the close of the second-to-last bar, else
    // the current price itself. Example: with one bar and no quote, getOrNull(-1) is null, so prev
    // equals current and the change is zero.
    val prev = q?.prevClose ?: kbars.getOrNull(kbars.size - 2)?.close ?: current
    // The result's price, chg, pct and dir feed the header, the colour and the arrow below.
    val chg = priceChange(current, prev)
    val changeColor = colors.of(chg.dir, MaterialTheme.colorScheme.outline)
    // Only Direction.DOWN gets the downward glyph; every other direction, flat included, gets the
    // upward one.
    val changeArrow = if (chg.dir == Direction.DOWN) "\u25bc" else "\u25b2"

    // Recomputed only when the bars or the range change. takeLast returns every bar when the count
    // exceeds the list: a count of 60 on 40 bars gives all 40.
    val chartKBars = remember(kbars, rangeIdx) { kbars.takeLast(RANGES[rangeIdx].second) }
    // 線圖餵裁剪後的 chartKBars；K 線圖餵未裁剪的 kbars。
    val activeChartKBars = if (chartMode == ChartMode.LINE) chartKBars else kbars
    // Only active alerts that have a target and a price_gte or price_lte condition become chart
    // lines, and the flag is true for price_gte. Null targets are filtered out first, so the 0.0
    // fallback is never reached.
    val chartAlerts = remember(alerts) {
        alerts.filter { it.status == "active" && it.target != null &&
            (it.condition == "price_gte" || it.condition == "price_lte") }
            .map { ChartAlertLine(it.id, it.target ?: 0.0, it.condition == "price_gte") }
    }

    // The Scaffold's nestedScroll connection passes the list's scroll events to the app bar
    // through this behavior.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            // The star shows inWatchlist and toggles it both ways (launchFavoriteToggle → toggleWatch).
            StockDetailTopBar(scrollBehavior, symbol, stockState, nav, scope, inWatchlist, container)
        },
    ) { p ->
        if (loading && stock == null && kbars.isEmpty()) {
            // The full-screen spinner shows only while loading with nothing to display. Once a
            // stock or any bar exists, later loads keep the content and show the pull-to-refresh
            // indicator instead.
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            // Pulling calls vm.load. The indicator follows loading, so it also shows for loads
            // that were not started by a pull.
            PullToRefreshBox(
                isRefreshing = loading,
                onRefresh = vm::load,
                modifier = Modifier.fillMaxSize().padding(p),
            ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header gets the full bar list, not the trimmed range, so open, high, low and
                // volume always come from the latest day.
                item { StockDashboard(stock, symbol, q, chg, changeColor, changeArrow, session, kbars) }

                // Passes the mode, quick-price and range holders; SegmentedButtons writes them
                // directly, and choosing the line chart also drops any picked price.
                item { SegmentedButtons(chartModeState, quickAlertState, rangeIdxState) }

                // The chart card, spacer and hint are a single list item, so they scroll and
                // recycle together.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        // The empty check uses activeChartKBars: the trimmed range in line mode,
                        // every bar in candle mode.
                        if (activeChartKBars.isEmpty()) {
                            Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                                Text("尚無 K 線資料", color = MaterialTheme.colorScheme.outline,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        } else {
                            // The current price comes from the live quote or the full kbars, not the
                            // trimmed range, so the marker tracks the latest bar in both modes. The
                            // range (RANGES[rangeIdx].second bars) is the candle chart's visible count.
                            StockDetailCardContent(chg, colors, activeChartKBars, prev, chartAlerts, vm,
                                chartModeState, rangeIdxState, quickAlertState, creatingQuickAlert, quickPeriodState)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("長按線上一點可加價格提醒", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                }

                // 技術指標折疊面板
                item { IndicatorPanel(symbol = symbol, kbars = kbars, isLine = chartMode == ChartMode.LINE) }

                // 群組（已關注才顯示）
                if (inWatchlist) item { StockGroupsCard(groups, watchItem, scope, container, symbol, groupBusy, addingGroup, newGroupName) }

                item { Text("警報列表", style = MaterialTheme.typography.titleMedium) }
                // Sets the same flag as the empty-state card; the create sheet below is composed
                // while it is true.
                item { TextButton(onClick = { creatingAlert = true }) { Text("＋新警報") } }
                item { Text("建議點「＋新警報」精靈式設定；也可務必用下方「條件語法」快速上手。",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // The placeholder shows only when there are no alerts; the alert rows below then
                // add nothing.
                if (alerts.isEmpty()) item { EmptyAlertsCard(onAdd = { creatingAlert = true }) }
                // Alert ids are the item keys and must be unique within the list. A tap edits, a long
                // press asks before deleting, the switch pauses or resumes.
                items(alerts, key = { it.id }) { a ->
                    AlertRowCard(a, colors,
                        onToggle = { enabled -> toggleAlertEnabled(vm, a, enabled) },
                        onEdit = { startEditAlert(a, editingAlertState) },
                        onLongPress = { deletingAlert = a },
                    )
                }

                // 辦公室朋友（籌碼珠）
                item { ChipsRow(watchers) { uid -> nav.navigate(Routes.user(uid)) } }

                // The rows under this heading are the last 15 bars, newest first, keyed by date,
                // so dates among those 15 must be distinct. Example: with 40 bars, bars 26 to 40
                // are taken and bar 40 is drawn first.
                item { Text("最近 K 線", style = MaterialTheme.typography.titleMedium) }
                // kbars 是由舊到新；預設最新在尾、需拉到最底才見。條順序：最新在最上（符合日線由新到舊慣例）。
                items(kbars.takeLast(15).asReversed(), key = { it.date }) { kBar -> KBarRow(kBar, colors) }
            }
            }
        }
    }

    // 長按警報列表 → 刪除確認
    deletingAlert?.let { pending ->
        AlertDialog(
            onDismissRequest = { deletingAlert = null },
            confirmButton = {
                val doDelete = remember(vm, pending) { { confirmDeleteAlert(vm, pending, editingAlertState); deletingAlert = null } }
                TextButton(onClick = doDelete, content = ComposableSingletons.StockDetailScreen.deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { deletingAlert = null }, content = ComposableSingletons.StockDetailScreen.deleteAlertCancelButtonText) },
            title = { Text("刪除警報") },
            text = { Text("確定要刪除「${alertSummary(pending)}」這則價到通知嗎？") },
        )
    }

    // On dismiss the whole view model reloads through vm.load, so a newly created alert appears in
    // the list, and then the flag closes the sheet.
    if (creatingAlert) {
        // Remembered per view model, so the same lambda instance is handed to the sheet on each
        // recomposition.
        val doDismiss = remember(vm) { { vm.load(); creatingAlert = false } }
        AlertSheet(container, symbol, onDismiss = doDismiss)
    }
    // The edit sheet gets only the alert's id. It stays composed while editingAlert is non-null,
    // and confirming a delete also clears it.
    editingAlert?.let { a ->
        val id = a.id
        val doDismiss = remember(vm) { { vm.load(); editingAlert = null } }
        AlertSheet(container, symbol, editAlertId = id, onDismiss = doDismiss)
    }
    // 選價後「編輯」→ 帶入選定價開表單（方向由表單依現價判斷）
    quickPeriod?.let { (price, _) ->
        val doDismiss = remember(vm) {
            {
                // Dismissing clears both the quick period and the quick price, so the price picked
                // on the chart is dropped once the form closes.
                vm.load()
                quickPeriod = null
                quickAlert = null
            }
        }
        // The picked price prefills the form.
        AlertSheet(container, symbol, targetPrice = price, onDismiss = doDismiss)
    }
}

// ── Sections of the page (moved from the body pieces) ────────────────────────

// Price header of the stock: name and code, price, change, percentage and the session dot, then
// the basic-information card with the day's limits and the market.
@Composable
private fun StockDashboard(
    stock: Stock?,
    symbol: String,
    quote: Quote?,
    change: PriceChange,
    priceColor: Color,
    changeSign: String,
    marketStatus: String,
    bars: List<KBar>,
) {
    // Supplies the up and down colours for the high, low and limit rows.
    val colors = LocalRiseColors.current
    // The previous close is the price less the change, which is the quote's prevClose when a quote
    // exists.
    val previousClose = change.price - change.chg
    // Lays out the header block, then the section heading and the information card.
    Column {
        Column(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The stock's name is shown once it has loaded; until then the symbol stands in.
                Text(stock?.name ?: symbol, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.width(6.dp))
                CodeTag(symbol)
            }
            // change.price is the current price worked out by the screen: the quote, else the last
            // close, else 0.0.
            Text(
                text = fmt(change.price),
                color = priceColor,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.displaySmall.tabular()
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The sign comes from the arrow glyph, and the magnitude uses abs. Example: a chg
                // of -1.5 shows the down glyph followed by 1.5.
                Text(
                    text = "$changeSign ${fmt(abs(change.chg))}",
                    color = priceColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.tabular()
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Zero and positive percentages get an explicit plus; nothing is added here for
                // negative ones.
                Text(
                    text = "${if (change.pct >= 0) "+" else ""}${fmt(change.pct)}%",
                    color = priceColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.tabular()
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Only a session value of "open" colours and pulses the dot and shows the live
                // label. Any other value, including an empty one, shows the closed label with an
                // outline-coloured dot.
                val dotColor = if (marketStatus == "open") colors.up else MaterialTheme.colorScheme.outline
                PulseDot(
                    color = dotColor,
                    pulsing = marketStatus == "open",
                    dotSize = 6.dp
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = if (marketStatus == "open") "盤中即時" else "已收盤",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // Opens the basic-information section with the shared section heading.
        SectionHead(text = "基本資訊")
        // The latest bar supplies the day's open, high, low and, without a quote, the volume.
        val lastBar = bars.lastOrNull()

        // ── Basic info ───────────────────────────────────────────────
        // Limit-up / limit-down fall back to ±10% of the previous close when the
        // quote has no positive figure.
        val high = lastBar?.high ?: change.price
        // Without bars, high and low both equal the price, so the amplitude below comes out as
        // zero.
        val low = lastBar?.low ?: change.price
        // Amplitude is (high − low) / previousClose × 100, with a zero previous close giving 0.0.
        // Example: high 105, low 98 and previous close 100 give 7.0%.
        val amplitude = if (previousClose == 0.0) 0.0 else ((high - low) / previousClose) * 100
        // Example: with a previous close of 50 and no positive limit in the quote, limit-up is
        // 55.0 and limit-down 45.0. Zero or negative quote values also fall back this way.
        val limitUp = quote?.limitUp?.takeIf { it > 0 } ?: previousClose * 1.10
        val limitDown = quote?.limitDown?.takeIf { it > 0 } ?: previousClose * 0.90
        // The volume comes from the quote, else from the last bar converted to Double, else 0.0.
        // It is shown with zero decimals.
        val volume = quote?.volume ?: lastBar?.volume?.toDouble() ?: 0.0
        val dash = "—"
        val market = stock?.market.orEmpty()
        // Only "otc" and "emerging" get their own labels. Every other value, including the empty
        // string used while the stock is not loaded, shows the third label.
        val marketLabel = when (market) {
            "otc" -> "上櫃"
            "emerging" -> "興櫃"
            else -> "上市"
        }
        // A missing or blank industry shows the em dash.
        val industry = stock?.industry?.takeIf { it.isNotBlank() } ?: dash

        // Each row pairs a label, a formatted value and an optional colour; a null colour falls
        // back to onSurface when drawn. Without bars the open row shows 0.
        val rows = listOf(
            InfoRowData("成交量", "${fmt(volume, 0)} 張", null),
            InfoRowData("開盤", fmt(lastBar?.open ?: 0.0), null),
            InfoRowData("最高", fmt(high), Color(colors.up.value)),
            InfoRowData("最低", fmt(low), Color(colors.down.value)),
            InfoRowData("昨收", fmt(previousClose), null),
            InfoRowData("漲停", fmt(limitUp), Color(colors.up.value)),
            InfoRowData("跌停", fmt(limitDown), Color(colors.down.value)),
            InfoRowData("振幅", "${fmt(amplitude)}%", null),
            InfoRowData("市場別", marketLabel, null),
            InfoRowData("產業別", industry, null),
        )
        ElevatedCard {
            Column(modifier = Modifier.padding(horizontal = 15.dp, vertical = 4.dp)) {
                // A divider goes before every row except the first, so the card has no leading or
                // trailing line.
                rows.forEachIndexed { i, row ->
                    if (i > 0) HorizontalDivider()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = row.key,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = row.value,
                            color = row.color ?: MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium.tabular()
                        )
                    }
                }
            }
        }
    }
}

// Chart mode toggle and range selector. The active range chip uses the filled
// secondaryContainer; inactive chips stay text-only.
@Composable
private fun SegmentedButtons(
    chartModeState: MutableState<ChartMode>,
    chartSelectionState: MutableState<Double?>,
    selectedRangeState: MutableState<Int>,
) {
    // These delegates write straight through to the holders owned by the screen.
    var chartMode by chartModeState
    var chartSelection by chartSelectionState
    var selectedRange by selectedRangeState
        Row(verticalAlignment = Alignment.CenterVertically) {
            SingleChoiceSegmentedButtonRow {
                // Choosing the line chart also clears the chart selection, that is the quick
                // price, so a picked price does not carry over. Choosing the candle chart leaves
                // the selection as it is.
                SegmentedButton(
                    selected = chartMode == ChartMode.LINE,
                    onClick = {
                        chartMode = ChartMode.LINE
                        chartSelection = null
                    },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                ) {
                    Text(stringResource(R.string.line_chart_segment_label))
                }
                SegmentedButton(
                    selected = chartMode == ChartMode.CANDLE,
                    onClick = {
                        chartMode = ChartMode.CANDLE
                    },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                ) {
                    Text(stringResource(R.string.candle_chart_segment_label))
                }
            }
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // There is one chip per RANGES entry, labelled by its first component. Tapping
                // stores the index, which the screen turns into a bar count through
                // RANGES[index].second.
                RANGES.forEachIndexed { index, (label, _) ->
                    Surface(
                        modifier = Modifier.clickable { selectedRange = index },
                        shape = RoundedCornerShape(8.dp),
                        color = if (selectedRange == index) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
                    ) {
                        Text(
                            text = label,
                            color = if (selectedRange == index) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
}

// The group chips of the watched stock and the inline form that creates a group and puts the stock
// into it.
@Composable
private fun StockGroupsCard(
    groupsState: State<List<Group>>,
    item: WatchItem?,
    scope: CoroutineScope,
    container: AppContainer,
    joinCode: String,
    isSubmittingState: MutableState<Boolean>,
    showGroupFormState: MutableState<Boolean>,
    groupNameState: MutableState<String>,
) {
    // isSubmitting is only read here. toggleGroup and createGroupAndJoin set it while a request is
    // running.
    val isSubmitting by isSubmittingState
    var showGroupForm by showGroupFormState
    var groupNameInput by groupNameState
    Column {
            SectionHead(text = "群組")
            ElevatedCard {
                Column {
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The chips get the form flag as their hidden state, so opening the form
                        // removes the new-group chip.
                        groupChipsContent(
                            groupsState,
                            item,
                            scope,
                            container,
                            joinCode,
                            isSubmittingState,
                            showGroupFormState
                        )
                    }
                    // The inline create form shows only after the new-group chip sets
                    // showGroupForm.
                    if (showGroupForm) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The typed name lives in a screen-level holder, so it survives
                            // recomposition. It is cleared only by Cancel or by a successful
                            // create.
                            OutlinedTextField(
                                value = groupNameInput,
                                onValueChange = {
                                    groupNameInput = it
                                },
                                modifier = Modifier.weight(1f),
                                placeholder = {
                                    Text(stringResource(R.string.group_name_field_label))
                                },
                                singleLine = true
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // Enabled only with a non-blank name and no request in flight.
                            // createGroupAndJoin closes the form and clears the name only on
                            // success, so the typed name stays after a failure.
                            TextButton(
                                onClick = {
                                    createGroupAndJoin(
                                        scope,
                                        groupNameState,
                                        isSubmittingState,
                                        container,
                                        item,
                                        joinCode,
                                        groupsState,
                                        showGroupFormState
                                    )
                                },
                                enabled = groupNameInput.isNotBlank() && !isSubmitting,
                                content = {
                                    Text(stringResource(R.string.join_group_button_label))
                                }
                            )
                            // Cancel closes the form and clears the name without making a request.
                            TextButton(
                                onClick = {
                                    showGroupForm = false
                                    groupNameInput = ""
                                }, content = {
                                    Text(stringResource(R.string.cancel_button_label))
                                }
                            )
                        }
                    }
                }
            }
    }
}

// In the empty state the whole card is a tap target with the same effect as the「＋新警報」button.
@Composable
private fun EmptyAlertsCard(onAdd: () -> Unit) {
        ElevatedCard {
                // clickable comes before padding, so the whole padded area responds to taps.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onAdd)
                        .padding(22.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "還沒有價到通知，立即設定",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
        }
}

// One alert of the stock: a tap edits it, a long press asks to delete it, the switch pauses or
// resumes it.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AlertRowCard(
    alert: Alert,
    colors: RiseColors,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onLongPress: () -> Unit,
) {
    ElevatedCard {
                    // price_lte alerts use the down colour; every other condition uses the up
                    // colour.
                    val tone = if (alert.condition == "price_lte") colors.down else colors.up
                    // combinedClickable gives the row a separate tap and long press; the switch at
                    // the end handles its own clicks.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(onLongClick = onLongPress, onClick = onEdit)
                            .padding(horizontal = 15.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(tone.copy(alpha = 0.14f), RoundedCornerShape(9.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.NotificationsActive,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = tone
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = alertSummary(alert),
                                style = MaterialTheme.typography.bodyMedium.tabular(),
                                fontWeight = FontWeight.SemiBold
                            )
                            Row(
                                modifier = Modifier.padding(top = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The two pills are independent, so an alert can show both, one or
                                // neither.
                                if (alert.channels.push) {
                                    ChannelPill(
                                        label = "推播",
                                        background = MaterialTheme.colorScheme.primary
                                    )
                                }
                                if (alert.channels.inApp) {
                                    ChannelPill(
                                        label = "站內",
                                        background = MaterialTheme.colorScheme.outline
                                    )
                                }
                            }
                        }
                        // The switch is on only for status "active", and any other status shows it
                        // off. It holds no local state, so it follows the alerts once the toggle
                        // takes effect.
                        Switch(
                            checked = alert.status == "active",
                            onCheckedChange = onToggle
                        )
                    }
    }
}

// The friends who watch this stock; each chip opens that friend's page.
@Composable
private fun ChipsRow(followers: List<User>, onOpen: (String) -> Unit) {
    Column {
        // The count in the heading is the list size, so it reads zero when nobody watches the
        // stock.
        SectionHead(text = "誰在關注 ${followers.size}")
        ElevatedCard {
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With an empty list, a single hint line takes the place of the chips.
                if (followers.isEmpty()) {
                    Text(
                        text = "還沒有朋友關注這支",
                        modifier = Modifier.padding(4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Each chip passes the friend's id, and the screen turns it into a route with
                // Routes.user.
                followers.forEach { user ->
                    Surface(
                        modifier = Modifier.clickable {
                            onOpen(user.id)
                        },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 5.dp, top = 5.dp, end = 11.dp, bottom = 5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Avatar(name = user.name, size = 26.dp, fontSize = 12.sp)
                            Spacer(modifier = Modifier.width(7.dp))
                            Text(
                                text = user.name,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

// 技術指標：MA5 / MA10 / MA20 的最新值，點標題展開或收合（線圖模式預設展開，K 線圖上方已有 MA 列）。
@Composable
private fun IndicatorPanel(symbol: String, kbars: List<KBar>, isLine: Boolean) {
    // The state is keyed on symbol and isLine, so changing either resets it: expanded in line
    // mode, collapsed in candle mode. A manual toggle lasts only until then.
    var open by remember(symbol, isLine) { mutableStateOf(isLine) }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 15.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("技術指標", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            Text(if (open) "收合" else "展開", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        if (open) {
            Row(Modifier.padding(start = 15.dp, end = 15.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The averages use the full bar list, not the chosen range.
                for (n in listOf(5, 10, 20)) {
                    // Fewer bars than the period show "--".
                    val ma = if (kbars.size >= n) kbars.takeLast(n).map { it.close }.average() else null
                    Text("MA$n ${ma?.let { fmt(it) } ?: "--"}", style = MaterialTheme.typography.labelMedium.tabular())
                }
            }
        }
    }
}

// One recent daily bar: date, close and the change from its open, coloured by direction.
@Composable
private fun KBarRow(bar: KBar, colors: RiseColors) {
    // The colour follows the sign of close minus open, with outline passed as the second colour
    // argument just as in the header.
    val color = colors.of(dirOf(bar.close - bar.open), MaterialTheme.colorScheme.outline)
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(shortDate(bar.date), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Text("開 ${fmt(bar.open)}  收 ${fmt(bar.close)}", color = color, style = MaterialTheme.typography.bodySmall.tabular())
        Spacer(Modifier.width(10.dp))
        // Volume is shown as a whole number with zero decimals.
        Text("${fmt(bar.volume.toDouble(), 0)} 張", style = MaterialTheme.typography.bodySmall.tabular())
    }
}

// ── Groups ─────────────────────────────────────────────────────────────────

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
/**
 * These thin wrappers let plain functions and coroutines read and write the holders; a write from
 * a coroutine still triggers recomposition.
 */
private fun setBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun isAdding(state: MutableState<Boolean>): Boolean = state.value
private fun setAdding(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getNewGroupName(state: MutableState<String>): String = state.value

// Removes the stock from the group if it is already in it, otherwise adds it.
private fun toggleGroup(
    scope: CoroutineScope,
    groupBusy: MutableState<Boolean>,
    item: WatchItem?,
    container: AppContainer,
    symbol: String,
    group: Group,
) {
    // Only one group request runs at a time: a second tap while busy is ignored, and the chips are
    // also disabled meanwhile.
    if (isBusy(groupBusy)) return
    setBusy(groupBusy, true)
    scope.launch {
        try {
            // Membership is read from the watch item as it was when tapped. A null item counts as
            // not in the group, so the stock is added.
            val isIn = item?.groups?.contains(group.id) == true
            if (isIn) {
                container.api.removeGroupItem(group.id, symbol)
                container.toast.show("已從「${group.name}」移出")
            } else {
                container.api.addGroupItem(group.id, symbol)
                container.toast.show("已加入「${group.name}」")
            }
            // Both stores are refreshed only after the add or remove succeeds, so the chips redraw
            // with the new membership.
            container.watch.refresh()
            container.watch.refreshGroups()
        } catch (t: Exception) {
            // A failure shows the exception's message, or a fallback text when it has none; the
            // refreshes above are skipped.
            container.toast.show(t.message ?: "操作失敗")
        } finally {
            // Runs in finally, so the busy flag is cleared after success and failure alike.
            setBusy(groupBusy, false)
        }
    }
}

// Reuses a group with the same name if one exists, otherwise creates it, then adds the stock to it.
private fun createGroupAndJoin(
    scope: CoroutineScope,
    newGroupName: MutableState<String>,
    groupBusy: MutableState<Boolean>,
    container: AppContainer,
    item: WatchItem?,
    symbol: String,
    groupsState: State<List<Group>>,
    addingGroup: MutableState<Boolean>,
) {
    // The name is trimmed first: "  Tech " becomes "Tech".
    val name = getNewGroupName(newGroupName).trim()
    // A whitespace-only name returns before any request and leaves the busy flag untouched.
    if (name.isEmpty()) return
    // Shares the busy flag with toggleGroup, so a create cannot overlap a chip toggle.
    if (isBusy(groupBusy)) return
    setBusy(groupBusy, true)
    scope.launch {
        try {
            // Matches the trimmed name exactly, case included, against the groups currently in
            // state.
            val existing = readGroups(groupsState).firstOrNull { it.name == name }
            // A new group is created only when no name matched, with its colour picked by
            // nextGroupColor from the current groups.
            val group = existing
                ?: container.api.createGroup(name, nextGroupColor(readGroups(groupsState)))
            // The add call is skipped when the item is already in that group, which can happen
            // when an existing group was reused.
            val already = item?.groups?.contains(group.id) == true
            if (!already) container.api.addGroupItem(group.id, symbol)
            // The input is cleared and the form closed only after the API calls succeed; a failure
            // leaves both as they were.
            setText(newGroupName, "")
            setAdding(addingGroup, false)
            // The toast tells apart a reused group from a newly created one.
            container.toast.show(
                if (existing != null) "已加入「$name」" else "已建立「$name」並加入",
            )
            container.watch.refresh()
            container.watch.refreshGroups()
        } catch (t: Exception) {
            container.toast.show(t.message ?: "建立群組失敗")
        } finally {
            setBusy(groupBusy, false)
        }
    }
}

// ── Top bar and state helpers ──────────────────────────────────────────────

internal fun readPageIndex(state: MutableState<Int>): Int = state.value

/**
 * Writes the selected index into the given holder.
 */
private fun writePageIndex(
    state: MutableState<Int>,
    index: Int,
) {
    state.value = index
}

/**
 * Reads the current chart mode from its holder.
 */
internal fun readChartMode(state: MutableState<ChartMode>): ChartMode = state.value

private fun readSelectedAlert(state: MutableState<Alert?>): Alert? = state.value

/**
 * Overloads the State<Boolean> readFlag further down. For a MutableState argument Kotlin picks
 * this more specific one, which is what the call in groupChipsContent resolves to.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    flag: Boolean,
) {
    state.value = flag
}

private fun readAlert(state: MutableState<Alert?>): Alert? = state.value

/**
 * Reads the chart's picked price, which is null when nothing is picked.
 */
internal fun readPrice(state: MutableState<Double?>): Double? = state.value

private fun readPriceChange(state: MutableState<Pair<Double, String>?>): Pair<Double, String>? = state.value

/**
 * Reading state.value inside this small composable keeps the read in its own scope. The title
 * falls back to the symbol and is cut to one line.
 */
@Composable
private fun TopBarTitle(
    symbol: String,
    state: State<com.oblera.mobile.data.model.Stock?>,
) {
    Text(state.value?.name ?: symbol, fontWeight = FontWeight.Bold, maxLines = 1)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StockDetailTopBar(
    behavior: TopAppBarScrollBehavior,
    symbol: String,
    state: State<com.oblera.mobile.data.model.Stock?>,
    controller: NavHostController,
    scope: CoroutineScope,
    watched: Boolean,
    container: AppContainer,
) {
    // Back pops the navigation back stack; the star hands the current watch state to
    // launchFavoriteToggle.
    TopAppBar(
        title = { TopBarTitle(symbol, state) },
        navigationIcon = {
            IconButton(
                onClick = { controller.popBackStack() },
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        actions = {
            IconButton(
                onClick = { launchFavoriteToggle(scope, watched, container, symbol) },
            ) {
                // The star is filled while the symbol is watched and outlined otherwise.
                Icon(
                    imageVector = if (watched) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = "關注",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        },
        scrollBehavior = behavior,
    )
}

// Watches or unwatches the symbol (the star) in the background, by whether it is [watched] now.
private fun launchFavoriteToggle(
    scope: CoroutineScope,
    watched: Boolean,
    container: AppContainer,
    symbol: String,
) {
    // watched is the value captured when the bar was composed. Once toggleWatch changes the watch
    // items, the screen recomposes with the new inWatchlist.
    scope.launch { toggleWatch(watched, container, symbol) }
}

/**
 * Creates a price alert from the chart's picked price with the given condition, closing the quick
 * prompt through the view model's callback.
 */
internal fun quickCreateAlertAndClose(
    model: StockDetailViewModel,
    target: Double?,
    condition: String,
    openState: MutableState<Double?>
) {
    // Clearing the quick price is passed as the callback, so openState is reset only when
    // quickCreateAlert invokes it. Without a price there is nothing to create.
    model.quickCreateAlert(target ?: return, condition) { setNumber(openState, null) }
}

// Group chips of the watch item: tapping a chip adds or removes the item from that group.
@Composable
internal fun FlowRowScope.groupChipsContent(
    groups: State<List<Group>>,
    item: WatchItem?,
    scope: CoroutineScope,
    container: AppContainer,
    ticker: String,
    groupSavingState: MutableState<Boolean>,
    hidden: MutableState<Boolean>,
) {
    // One chip is drawn for each group currently in state.
    groups.value.forEach { g ->
        val selected = item?.groups?.contains(g.id) == true
        val bg = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
        // Remembered per group and inputs. The busy holder is the same object on every
        // recomposition, so it is not needed as a key.
        val onAction = remember(scope, item, container, ticker, g) { { toggleGroup(scope, groupSavingState, item, container, ticker, g) } }
        // Chip clicks are disabled while a group request is in flight.
        Surface(
            modifier = Modifier.clickable(enabled = !groupSavingState.value, onClick = onAction),
            shape = CircleShape,
            color = bg,
        ) {
            val contentColor = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
            Row(Modifier.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(8.dp)
                        .background(parseHexColor(g.color), RoundedCornerShape(2.dp))
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    g.name,
                    color = contentColor,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelMedium,
                )
                if (selected) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Filled.Check, null, Modifier.size(12.dp), tint = contentColor)
                }
            }
        }
    }
    // The new-group chip shows only while the form flag is false.
    if (!readFlag(hidden)) {
        // Tapping opens the new-group form, which also removes this chip on the next composition.
        val onHide = remember { { writeFlag(hidden, true) } }
        Surface(
            modifier = Modifier.clickable(onClick = onHide),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            ComposableSingletons.StockDetailScreen.addGroupLabel()
        }
    }
}

/**
 * Setting the editing alert makes the screen compose the edit sheet for that alert.
 */
private fun openAlert(alert: Alert, state: MutableState<Alert?>) {
    setEditingAlert(state, alert)
}

/**
 * Same effect as openAlert: the edit sheet opens for the given alert.
 */
private fun startEditAlert(alert: Alert, state: MutableState<Alert?>) {
    setEditingAlert(state, alert)
}

/**
 * Passes the alert id and the switch's new value. The switch keeps no local state, so it changes
 * only once the alerts list does.
 */
private fun toggleAlertEnabled(model: StockDetailViewModel, alert: Alert, enabled: Boolean) {
    model.toggleAlert(alert.id, enabled)
}

/**
 * Clears any alert being edited first, so an open edit sheet closes, and then asks the view model
 * to delete.
 */
private fun confirmDeleteAlert(model: StockDetailViewModel, alert: Alert, state: MutableState<Alert?>) {
    setEditingAlert(state, null)
    model.deleteAlert(alert.id)
}

/**
 * Closes the sheet flag, then reloads only the alerts rather than the whole page.
 */
private fun onAlertsSheetClosed(model: StockDetailViewModel, state: MutableState<Boolean>) {
    writeFlag(state, false)
    model.reloadAlerts()
}

/**
 * Closes the edit sheet, then reloads only the alerts.
 */
private fun onAlertEditorClosed(model: StockDetailViewModel, state: MutableState<Alert?>) {
    setEditingAlert(state, null)
    model.reloadAlerts()
}

/**
 * Clears the picked period and price like the screen's own quick-form dismiss does, but reloads
 * only the alerts instead of calling vm.load.
 */
private fun onQuickAlertClosed(
    model: StockDetailViewModel,
    targetState: MutableState<Pair<Double, String>?>,
    priceState: MutableState<Double?>
) {
    setNumberWithLabel(targetState, null)
    setNumber(priceState, null)
    model.reloadAlerts()
}

/**
 * A section title that takes the remaining width, with an optional trailing slot; the top padding
 * of 20 dp separates the sections.
 */
@Composable
private fun SectionHead(
    text: String,
    right: @Composable (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 2.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // Nothing is drawn after the title when no trailing content is given.
        right?.invoke()
    }
}

/** Small solid pill with white bold text. */
@Composable
private fun ChannelPill(label: String, background: Color) {
    // background comes before padding, so the colour fills the padded pill.
    Text(
        text = label,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = Color.White,
        modifier = Modifier
            .background(background, RoundedCornerShape(5.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

// Helpers that read or write the screen's state holders.
private fun readStock(value: State<Stock>): Stock = value.value
/**
 * Reading .value during composition subscribes the caller to later changes.
 */
private fun readBars(value: State<List<KBar>>): List<KBar> = value.value
private fun readAlerts(value: State<List<Alert>>): List<Alert> = value.value
private fun readUsers(value: State<List<User>>): List<User> = value.value
/**
 * Takes any State, so read-only flows collected as State can use it too.
 */
internal fun readFlag(value: State<Boolean>): Boolean = value.value
private fun readQuotes(value: State<Map<String, Quote>>): Map<String, Quote> = value.value
private fun readText(value: State<String>): String = value.value
private fun readWatchItems(value: State<List<WatchItem>>): List<WatchItem> = value.value
private fun readGroups(value: State<List<Group>>): List<Group> = value.value
private fun setText(value: MutableState<String>, text: String) { value.value = text }
private fun setChartMode(value: MutableState<ChartMode>, mode: ChartMode) { value.value = mode }
/**
 * Passing null closes the edit sheet in the screen.
 */
private fun setEditingAlert(value: MutableState<Alert?>, alert: Alert?) { value.value = alert }
/**
 * Used as the callback in quickCreateAlertAndClose to clear the picked price.
 */
internal fun setNumber(value: MutableState<Double?>, number: Double?) { value.value = number }
internal fun setNumberWithLabel(value: MutableState<Pair<Double, String>?>, pair: Pair<Double, String>?) { value.value = pair }
