package com.oblera.mobile.ui.screens.stock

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
import androidx.compose.material.icons.outlined.Close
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
import com.oblera.mobile.util.fmt

// Card body of the stock detail screen: the price chart and the controls for an alert at the
// selected price. The listed members are declared elsewhere in this file and are used here:
// private val RANGES: List<Pair<String, Int>>
// private fun selectedRangeIndex(rangeIndexState: MutableState<Int>): Int
// private fun selectedChartMode(chartModeState: MutableState<ChartMode>): ChartMode
// private fun selectedPrice(selectedPriceState: MutableState<Double?>): Double?
// private fun setSelectedPrice(selectedPriceState: MutableState<Double?>, value: Double?)
// private fun setPendingAlert(pendingAlertState: MutableState<Pair<Double, String>?>, pair: Pair<Double, String>)
// private fun isAlertSaved(alertSavedState: State<Boolean>): Boolean
// private fun confirmAlert(model: StockDetailViewModel, price: Double?, direction: String, selectedPriceState: MutableState<Double?>): Unit
@Composable
private fun ColumnScope.StockDetailCardContent(
    change: PriceChange,
    colors: RiseColors,
    points: List<Double>,
    prevClose: Double,
    alerts: List<UiAlert>,
    model: StockDetailViewModel,
    chartModeState: MutableState<ChartMode>,
    rangeIndexState: MutableState<Int>,
    selectedPriceState: MutableState<Double?>,
    alertSavedState: State<Boolean>,
    pendingAlertState: MutableState<Pair<Double, String>?>,
) {
    Column {
        Box(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp)) {
            // With fewer than two points there is nothing to draw, so a placeholder of fixed
            // height takes the chart's place.
            if (points.size < 2) {
                Box(Modifier.fillMaxWidth().height(232.dp), contentAlignment = Alignment.Center) {
                    Text("暫無走勢資料", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                val chartMode = selectedChartMode(chartModeState)
                // The model callbacks are keyed on model, so a new model gets new lambdas. The
                // select callback has no key and keeps the selectedPriceState captured on first
                // composition.
                TradingChart(
                    values = points,
                    prev = prevClose,
                    mode = chartMode,
                    alertLines = alerts,
                    livePrice = change.price,
                    livePrevClose = RANGES[selectedRangeIndex(rangeIndexState)].second,
                    selectedPrice = selectedPrice(selectedPriceState),
                    onSelectPrice = remember { { price -> setSelectedPrice(selectedPriceState, price) } },
                    onDragAlert = remember(model) { { id, price -> model.moveAlert(id, price) } },
                    onDeleteAlert = remember(model) { { id -> model.deleteAlert(id) } },
                )
            }
        }
        val selected = selectedPrice(selectedPriceState)
        // The alert bar shows only in candle mode with a selected price, so clearing the selection
        // or switching mode hides it.
        if (selectedChartMode(chartModeState) == ChartMode.CANDLE && selected != null) {
            // A tie goes to "price_gte". With a live price of 100, selecting 100 or 101 gives
            // "price_gte", and 99.5 gives "price_lte".
            val direction = if (selected >= change.price) "price_gte" else "price_lte"
            // The icon and label colour follow the direction: up for "price_gte", down for
            // "price_lte".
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
                // This weighted spacer pushes the close button to the end of the row.
                Spacer(Modifier.weight(1f))
                // Setting the selection to null makes the condition above false, which removes
                // both rows.
                IconButton(onClick = remember { { setSelectedPrice(selectedPriceState, null) } }) {
                    Icon(Icons.Outlined.Close, null)
                }
            }
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val saved = isAlertSaved(alertSavedState)
                // The lambda is keyed on model, selected and direction, so a new selection
                // rebuilds it with the current values. The button stays disabled while the alert
                // counts as saved.
                Button(remember(model, selected, direction) { { confirmAlert(model, selected, direction, selectedPriceState) } }, Modifier.weight(1f), enabled = !saved) {
                    Icon(Icons.Outlined.NotificationsActive, null, Modifier.size(16.dp)); Spacer(Modifier.width(5.dp)); Text("設提醒", maxLines = 1)
                }
                // This stores the selected price and direction as a pending alert, and is rebuilt
                // whenever either changes.
                TextButton(remember(selected, direction) { { setPendingAlert(pendingAlertState, selected to direction) } }) {
                    Icon(Icons.Outlined.Edit, null, Modifier.size(16.dp)); Spacer(Modifier.width(5.dp)); Text("編輯", maxLines = 1)
                }
            }
        }
    }
}
