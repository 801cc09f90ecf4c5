package com.oblera.mobile.ui.screens.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.Group
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.model.Stock
import com.oblera.mobile.data.model.User
import com.oblera.mobile.data.model.WatchItem
import com.oblera.mobile.ui.components.ChartMode

@Composable
private fun SectionHead(
    text: String,
    right: @Composable (() -> Unit)? = null,
) {
    // Both paddings add up: 20dp above, 2dp below and 4dp on each side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 2.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the title take all the width left over, which pushes the optional right
        // slot to the end edge; without it the slot would sit right after the text.
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // When right is null only the title is drawn.
        right?.invoke()
    }
}

/** Small solid pill with white bold text. */
@Composable
private fun ChannelPill(label: String, background: Color) {
    // The background is applied before the padding, so the colour fills the padded area too; in
    // the other order the padding would sit outside the pill.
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
private fun readBars(value: State<List<KBar>>): List<KBar> = value.value
private fun readAlerts(value: State<List<Alert>>): List<Alert> = value.value
private fun readUsers(value: State<List<User>>): List<User> = value.value
private fun readFlag(value: State<Boolean>): Boolean = value.value
private fun readQuotes(value: State<Map<String, Quote>>): Map<String, Quote> = value.value
private fun readText(value: State<String>): String = value.value
private fun readWatchItems(value: State<List<WatchItem>>): List<WatchItem> = value.value
private fun readGroups(value: State<List<Group>>): List<Group> = value.value
private fun setText(value: MutableState<String>, text: String) { value.value = text }
private fun setChartMode(value: MutableState<ChartMode>, mode: ChartMode) { value.value = mode }
private fun setAlertState(value: MutableState<Alert>, alert: Alert) { value.value = alert }
private fun setSecondAlertState(value: MutableState<Alert>, alert: Alert) { value.value = alert }
private fun setNumber(value: MutableState<Double>, number: Double) { value.value = number }
/**
 * Number and label are set in one write, so readers never see a new number with an old label.
 */
private fun setNumberWithLabel(value: MutableState<Pair<Double, String>>, pair: Pair<Double, String>) { value.value = pair }
private fun readSecondFlag(value: State<Boolean>): Boolean = value.value
