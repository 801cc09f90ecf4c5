/*
 * Turns stored alerts into one-line labels, picks a color for a new group, and lays out the stock
 * detail card body. The card reads chart mode, range index and picked price from state holders its
 * caller owns, and writes back only through them and the view model. A price picked on the chart
 * flows into selectedPriceState, and when the chart is in candle mode that price drives an alert
 * row. From the row, the user can create the alert straight away, hand the price and direction to
 * pendingAlertState for editing, or clear the pick.
 */
package com.oblera.mobile.ui.screens.stock

import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.util.fmt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblera.mobile.ui.components.ChartMode
import com.oblera.mobile.ui.components.TradingChart
import com.oblera.mobile.ui.theme.RiseColors
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.PriceChange
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.ui.components.ChartAlertLine

// 分組顏色候選，新增分組自動配一個還沒用過的
private val GROUP_PALETTE = listOf(
    "#2f6ea8", "#a8712f", "#7c3aed", "#0d9488",
    "#db2777", "#65a30d", "#dc2626", "#0891b2",
)

// 區間選項：標籤與對應數值
internal val RANGES = listOf("1日" to 26, "5日" to 30, "1月" to 40, "3月" to 60, "1年" to 120)

/**
 * Each known condition maps to a label with its own fields; a missing number prints as 0, and an
 * unknown condition gives an empty string. For example, price_gte with target 12.5 shows fmt(12.5)
 * after the ≥ sign.
 */
fun alertSummary(a: Alert): String = when (a.condition) {
    "price_gte" -> "股價 ≥ ${fmt(a.target ?: 0.0)}"
    "price_lte" -> "股價 ≤ ${fmt(a.target ?: 0.0)}"
    "change_pct" -> {
        // Only pctDir "down" selects the decline label, so null or any other value reads as a
        // rise.
        val dir = if (a.pctDir == "down") "跌幅" else "漲幅"; "單日$dir ≥ ${trimPct(a.pct ?: 0.0)}%"
    }
    "volume_spike" -> "成交量 ≥ ${trimPct(a.volumeMult ?: 0.0)} 倍均量"
    "range_break" -> "突破 ${fmt(a.rangeHigh ?: 0.0)} / 跌破 ${fmt(a.rangeLow ?: 0.0)}"
    else -> ""
}

/**
 * Whole values lose the ".0": 3.0 gives "3" and 2.5 stays "2.5". NaN and values beyond Long range
 * fail the check and fall back to toString.
 */
private fun trimPct(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

internal fun nextGroupColor(groups: List<Group>): String {
    // Stored colors are lowercased so that "#2F6EA8" counts as using the palette's "#2f6ea8".
    val used = groups.map { it.color.lowercase() }.toSet()
    // The first unused palette color wins; once all eight are taken, the choice cycles by group
    // count, so nine groups give index 1.
    return GROUP_PALETTE.firstOrNull { it !in used } ?: GROUP_PALETTE[groups.size % GROUP_PALETTE.size]
}

// Card body of the stock detail screen: the price chart and the controls for an alert at the
// selected price. The state helpers it uses (readPageIndex, readChartMode, readPrice, setNumber,
// setNumberWithLabel, readFlag, quickCreateAlertAndClose) are declared in StockDetailScreen.kt.
// The range (RANGES[i].second bars) is the candle chart's visible count; a long press on the chart
// picks a price.
@Composable
internal fun ColumnScope.StockDetailCardContent(
    change: PriceChange,
    colors: RiseColors,
    points: List<KBar>,
    prevClose: Double,
    alerts: List<ChartAlertLine>,
    model: StockDetailViewModel,
    chartModeState: MutableState<ChartMode>,
    rangeIndexState: MutableState<Int>,
    selectedPriceState: MutableState<Double?>,
    alertSavedState: State<Boolean>,
    pendingAlertState: MutableState<Pair<Double, String>?>,
) {
    Column {
        Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp)) {
            // A line or candle needs at least two bars, so fewer shows a placeholder at fixed
            // height in place of the chart.
            if (points.size < 2) {
                Box(Modifier.fillMaxWidth().height(232.dp), contentAlignment = Alignment.Center) {
                    Text("暫無走勢資料", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                val chartMode = readChartMode(chartModeState)
                TradingChart(
                    bars = points,
                    previousClose = prevClose,
                    mode = chartMode,
                    alertLines = alerts,
                    lastPrice = change.price,
                    visibleCount = RANGES[readPageIndex(rangeIndexState)].second,
                    pickPrice = readPrice(selectedPriceState),
                    onPickPriceChange = remember { { price -> setNumber(selectedPriceState, price) } },
                    onAlertMove = remember(model) { { id, price -> model.moveAlert(id, price) } },
                    onAlertDelete = remember(model) { { id -> model.deleteAlert(id) } },
                )
            }
        }
        val selected = readPrice(selectedPriceState)
        // The alert row appears only in candle mode with a picked price; clearing the pick or
        // switching mode hides both rows.
        if (readChartMode(chartModeState) == ChartMode.CANDLE && selected != null) {
            // The pick is compared with the current price, and a tie counts as a breakout: at
            // price 100, picking 100 gives price_gte and the up color, while 99.5 gives price_lte
            // and the down color.
            val direction = if (selected >= change.price) "price_gte" else "price_lte"
            val accent = if (direction == "price_gte") colors.up else colors.down
            HorizontalDivider(Modifier.padding(horizontal = 12.dp))
            Row(
                Modifier.fillMaxWidth().padding(start = 15.dp, top = 2.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.NotificationsActive, null, Modifier.size(16.dp), tint = accent)
                Spacer(Modifier.width(9.dp))
                Text(
                    (if (direction == "price_gte") "突破 ≥ " else "跌破 ≤ ") + fmt(selected),
                    color = accent,
                    fontWeight = FontWeight.Bold,
                    style = tabular(MaterialTheme.typography.titleSmall),
                )
                Spacer(Modifier.weight(1f))
                // Clearing the picked price removes the whole alert section on the next
                // recomposition.
                IconButton(onClick = remember { { setNumber(selectedPriceState, null) } }) {
                    ComposableSingletons.StockDetailScreen.closeIconLabel()
                }
            }
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val saved = readFlag(alertSavedState)
                // The button stays disabled while the saved flag is set, and its lambda is keyed
                // on model, price and direction so it acts on the values shown.
                Button(remember(model, selected, direction) { { quickCreateAlertAndClose(model, selected, direction, selectedPriceState) } }, Modifier.weight(1f), enabled = !saved) {
                    Icon(Icons.Outlined.NotificationsActive, null, Modifier.size(16.dp)); Spacer(Modifier.width(5.dp)); Text("設提醒", maxLines = 1)
                }
                // Editing only hands the price and direction pair to pendingAlertState and does
                // not create an alert itself.
                TextButton(remember(selected, direction) { { setNumberWithLabel(pendingAlertState, selected to direction) } }) {
                    Icon(Icons.Outlined.Edit, null, Modifier.size(16.dp)); Spacer(Modifier.width(5.dp)); Text("編輯", maxLines = 1)
                }
            }
        }
    }
}
