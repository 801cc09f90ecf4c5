package com.oblera.mobile.ui.screens.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.WatchItem
import com.oblera.mobile.ui.screens.watch.parseHexColor
import kotlinx.coroutines.CoroutineScope

private fun quickCreateAlertAndClose(
    model: StockDetailViewModel,
    d: Double?,
    s: String,
    openState: MutableState<Double?>
) {
    // Clearing the quick price is passed as the callback, so openState is reset only when
    // quickCreateAlert invokes it.
    model.quickCreateAlert(d, s) { setQuickPrice(openState, null) }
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
    groups.value.forEach { g ->
        val selected = item?.groups?.contains(g.id) == true
        val bg = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh
        // The callback is rebuilt only when one of these keys changes. groupSavingState is
        // captured as a state holder, so a tap still reads its current value.
        val onAction = remember(scope, item, container, ticker, g) { { toggleGroup(scope, groupSavingState, item, container, ticker, g) } }
        // Chips ignore taps while a group save is running, so toggles cannot overlap.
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
                    // The icon has no content description because bold text already marks the
                    // selection.
                    Icon(Icons.Filled.Check, null, Modifier.size(12.dp), tint = contentColor)
                }
            }
        }
    }
    if (!isSectionHidden(hidden)) {
        // Tapping sets the section hidden, which also removes this chip on the next composition.
        val onHide = remember { { setSectionHidden(hidden, true) } }
        Surface(
            modifier = Modifier.clickable(onClick = onHide),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.KeyboardArrowUp, "Hide chart", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

private fun openAlert(alert: Alert, state: MutableState<Alert?>) {
    setSelectedAlert(state, alert)
}

private fun startEditAlert(alert: Alert, state: MutableState<Alert?>) {
    setEditingAlert(state, alert)
}

private fun toggleAlertEnabled(model: StockDetailViewModel, alert: Alert, enabled: Boolean) {
    model.toggleAlert(alert.id, enabled)
}

private fun confirmDeleteAlert(model: StockDetailViewModel, alert: Alert, state: MutableState<Alert?>) {
    // The editor state is cleared before the delete is requested, so the editor no longer holds
    // the alert being removed.
    setEditingAlert(state, null)
    model.deleteAlert(alert.id)
}

private fun onAlertsSheetClosed(model: StockDetailViewModel, state: MutableState<Boolean>) {
    // The sheet is closed first, then alerts are reloaded so the screen shows changes made inside
    // it.
    setAlertsVisible(state, false)
    model.reloadAlerts()
}

private fun onAlertEditorClosed(model: StockDetailViewModel, state: MutableState<Alert?>) {
    setSelectedAlert(state, null)
    model.reloadAlerts()
}

private fun onQuickAlertClosed(
    model: StockDetailViewModel,
    targetState: MutableState<Pair<Double, String>?>,
    priceState: MutableState<Double?>
) {
    // The target and the price are both cleared so that no part of the quick-alert flow stays
    // open.
    setQuickTarget(targetState, null)
    setQuickPrice(priceState, null)
    model.reloadAlerts()
}
