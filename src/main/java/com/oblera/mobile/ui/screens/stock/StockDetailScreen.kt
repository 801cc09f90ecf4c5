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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockDetailScreen(container: AppContainer, nav: NavHostController, symbol: String) {
    val scope = rememberCoroutineScope()
    // Keying by symbol gives each stock its own view model, so opening another symbol from the
    // same back-stack entry never reuses the previous symbol's data.
    val vm: StockDetailViewModel = viewModel(key = "stock-$symbol") {
        StockDetailViewModel(container, symbol)
    }
    val stock by vm.stock.collectAsStateWithLifecycle()
    val kbars by vm.kbars.collectAsStateWithLifecycle()
    val alerts by vm.alerts.collectAsStateWithLifecycle()
    val watchers by vm.watchers.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val quotes by container.quotes.quotes.collectAsStateWithLifecycle()
    val session by container.quotes.session.collectAsStateWithLifecycle()
    val watchItems by container.watch.items.collectAsStateWithLifecycle()
    val groups by container.watch.groups.collectAsStateWithLifecycle()
    val colors = LocalRiseColors.current
    val q = quotes[symbol]
    val watchItem = watchItems.firstOrNull { it.symbol == symbol }
    val inWatchlist = watchItem != null
    // Runs once when the screen enters composition. Groups are always refreshed, while items are
    // refreshed only if they were never loaded.
    LaunchedEffect(Unit) {
        container.watch.refreshGroups()
        // Items may already be loaded (by the watchlist); refresh only when they haven't been loaded yet.
        if (!container.watch.loadedOnce.value) container.watch.refresh()
    }

    var showAlertSheet by remember { mutableStateOf(false) }
    var showWatchlistSheet by remember { mutableStateOf(false) }
    var membershipGroupId by remember { mutableStateOf("") }
    var rangeIdx by remember { mutableStateOf(0) }
    var chartMode by remember { mutableStateOf(ChartMode.CANDLE) }
    var editingAlert by remember { mutableStateOf<Alert?>(null) }
    var creatingAlert by remember { mutableStateOf(false) }
    var deletingAlert by remember { mutableStateOf<Alert?>(null) }
    var quickAlert by remember { mutableStateOf<Double?>(null) } // 圖表長按帶入價 → 快速建價格警報
    var quickPeriod by remember { mutableStateOf<Pair<Double, String>?>(null) } // 圖表長按 (價, yyyy-MM-dd) → 單次區間事件警報
    // 快速建價格警報：開表單帶入長按價，免手動輸入
    val creatingQuickAlert by vm.creatingQuickAlert.collectAsStateWithLifecycle()

    val last = kbars.lastOrNull()
    // A live quote wins over the last bar's close. With neither, the price is 0.0.
    val current = (q?.price ?: last?.close) ?: 0.0
    // Falls back to the second-to-last bar's close, then to current. With a single bar,
    // getOrNull(-1) is null, so prev equals current and the change shows as flat.
    val prev = q?.prevClose ?: kbars.getOrNull(kbars.size - 2)?.close ?: current
    val chg = priceChange(current, prev)
    val changeColor = colors.of(chg.dir, MaterialTheme.colorScheme.outline)
    // Any direction other than DOWN, including flat, gets the up arrow.
    val changeArrow = if (chg.dir == Direction.DOWN) "\u25bc" else "\u25b2"

    // RANGES[rangeIdx].second is a bar count. takeLast returns every bar when there are fewer, so
    // a short history is never padded. This is recomputed only when kbars or the range changes.
    val chartKBars = remember(kbars, rangeIdx) { kbars.takeLast(RANGES[rangeIdx].second) }
    // 線圖餵裁剪後的 chartKBars；K 線圖餵未裁剪的 kbars。
    val activeChartKBars = if (chartMode == ChartMode.LINE) chartKBars else kbars
    // Only active price_gte or price_lte alerts with a target become chart lines. The boolean
    // marks an upper bound (gte). Other conditions are not drawn.
    val chartAlerts = remember(alerts) {
        alerts.filter { it.status == "active" && it.target != null &&
            (it.condition == "price_gte" || it.condition == "price_lte") }
            .map { ChartAlertLine(it.id, it.target ?: 0.0, it.condition == "price_gte") }
    }

    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            StockDetailTopBar(symbol, stock, scrollBehavior,
                onBack = { nav.popBackStack() },
                inWatchlist = inWatchlist,
                onToggleWatchlist = {
                    if (inWatchlist) {
                        scope.launch { container.watch.removeSymbol(symbol) }
                    }
                })
        },
    ) { p ->
        if (loading && stock == null && kbars.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(p),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { StockDashboard(stock, symbol, q, chg, changeColor, changeArrow, session) }

                item { SegmentedButtons(listOf("K 線圖", "線圖"), chartMode.ordinal,
                    onSelect = { i -> chartMode = if (i == 0) ChartMode.CANDLE else ChartMode.LINE },
                    modifier = Modifier.fillMaxWidth()) }

                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().height(240.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        if (activeChartKBars.isEmpty()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("尚無 K 線資料", color = MaterialTheme.colorScheme.outline,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        } else {
                            // The current price and date come from the full kbars, not the trimmed
                            // range, so the marker tracks the latest bar in both modes.
                            KLineChart(kbars = activeChartKBars, mode = chartMode,
                                alertLines = chartAlerts, currentPrice = q?.price ?: kbars.lastOrNull()?.close ?: 0.0,
                                currentDate = kbars.lastOrNull()?.date, marketClosed = session == MarketSession.CLOSED,
                                range = rangeIdx,
                                onRangeChange = { rangeIdx = it },
                                onLongPressAlert = { quickAlert = it },
                                onRangeAlert = { price, date -> quickPeriod = price to date },
                                modifier = Modifier.fillMaxSize())
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text("長按線上一點可加價格提醒", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                }

                // 技術指標折疊面板
                item { IndicatorPanel(symbol = symbol, kbars = kbars, isLine = chartMode == ChartMode.LINE) }

                item { Text("警報列表", style = MaterialTheme.typography.titleMedium) }
                item { TextButton(onClick = { creatingAlert = true }) { Text("＋新警報") } }
                item { Text("建議點「＋新警報」精靈式設定；也可務必用下方「條件語法」快速上手。",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Alert ids are the item keys and must be unique within the list.
                items(alerts, key = { it.id }) { a ->
                    AlertRowCard(a,
                        onToggle = { vm.toggleAlert(a) },
                        onEdit = { editingAlert = a },
                        onDelete = { vm.deleteAlert(a.id) },
                        onLongPress = { deletingAlert = a },
                    )
                }

                // 辦公室朋友（籌碼珠）
                item { ChipsRow(watchers) { uid -> nav.navigate(Routes.user(uid)) } }

                item { Text("最近 K 線", style = MaterialTheme.typography.titleMedium) }
                // kbars 是由舊到新；預設最新在尾、需拉到最底才見。條順序：最新在最上（符合日線由新到舊慣例）。
                items(kbars.takeLast(15).asReversed(), key = { it.date }) { kBar -> KBarRow(kBar, colors) }
            }
        }
    }

    // 長按警報列表 → 刪除確認
    deletingAlert?.let { pending ->
        AlertDialog(
            onDismissRequest = { deletingAlert = null },
            confirmButton = {
                val doDelete = remember(vm, pending) { { vm.deleteAlert(pending.id); deletingAlert = null } }
                TextButton(onClick = doDelete) { Text("刪除") }
            },
            dismissButton = { TextButton(onClick = { deletingAlert = null }) { Text("取消") } },
            title = { Text("刪除警報") },
            text = { Text("確定要刪除「${alertSummary(pending)}」這則價到通知嗎？") },
        )
    }

    if (creatingAlert) {
        // Closing the sheet reloads the view model so a newly saved alert appears in the list and
        // on the chart.
        val doDismiss = remember(vm) { { vm.load(); creatingAlert = false } }
        AlertSheet(container, symbol, onDismiss = doDismiss)
    }
    editingAlert?.let { a ->
        val id = a.id
        // Reload after editing so changed targets move the chart lines.
        val doDismiss = remember(vm) { { vm.load(); editingAlert = null } }
        AlertSheet(container, symbol, editAlertId = id, onDismiss = doDismiss)
    }
    // 圖表長按 → 帶入長按價建新警報
    quickPeriod?.let { (price, date) ->
        val doDismiss = remember(vm) {
            {
                vm.load()
                quickPeriod = null
                quickAlert = null
            }
        }
        // The long-pressed price and date prefill the form, and the date string is yyyy-MM-dd.
        AlertSheet(container, symbol, targetPrice = price, startDateStr = date, onDismiss = doDismiss)
    }
}
