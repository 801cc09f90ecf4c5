package com.oblera.mobile.ui.screens.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.oblera.mobile.R
import com.oblera.mobile.data.AppContainer
import com.oblera.mobile.data.model.Alert
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.data.model.Quote
import com.oblera.mobile.data.model.Stock
import com.oblera.mobile.data.model.User
import com.oblera.mobile.data.model.WatchItem
import com.oblera.mobile.ui.components.Avatar
import com.oblera.mobile.ui.components.ChartMode
import com.oblera.mobile.ui.components.PulseDot
import com.oblera.mobile.ui.navigation.Routes
import com.oblera.mobile.ui.theme.RiseColors
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.PriceChange
import com.oblera.mobile.util.fmt
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

// Scrollable body of the stock detail page: price header, market status, range and
// chart-type selectors, group and alert sections, followers and the basic-information card.
@Composable
internal fun BoxScope.StockDetailContent(
    showGroups: Boolean,
    change: PriceChange,
    previousClose: Double,
    quote: Quote?,
    colors: RiseColors,
    priceColor: Color,
    changeSign: String,
    marketStatusState: State<String>,
    chartModeState: MutableState<ChartMode>,
    chartSelectionState: MutableState<Int?>,
    selectedRangeState: MutableState<Int>,
    chartPoints: List<*>,
    chartBars: List<*>,
    viewModel: StockDetailViewModel,
    chartState: State<*>,
    chartInput: MutableState<*>,
    groupsState: State<*>,
    item: WatchItem,
    scope: CoroutineScope,
    container: AppContainer,
    joinCode: String,
    isSubmittingState: MutableState<Boolean>,
    showGroupFormState: MutableState<Boolean>,
    groupNameState: MutableState<String>,
    showAddAlertState: MutableState<Boolean>,
    alertsState: State<List<Alert>>,
    alertToDeleteState: MutableState<Alert?>,
    editingAlertState: MutableState<Alert?>,
    followersState: State<List<User>>,
    navController: NavHostController,
    barsState: State<List<KBar>>,
    stockState: State<Stock?>,
) {
    // The var delegates write straight through to the hoisted MutableState objects, so the caller
    // sees every change made here.
    val marketStatus by marketStatusState
    var chartMode by chartModeState
    var chartSelection by chartSelectionState
    var selectedRange by selectedRangeState
    val isSubmitting by isSubmittingState
    var showGroupForm by showGroupFormState
    var groupNameInput by groupNameState
    var showAddAlert by showAddAlertState
    val alerts by alertsState
    val followers by followersState
    val bars by barsState
    val stock by stockState

    // Padding placed after verticalScroll belongs to the scrolled content, so the 40dp bottom gap
    // scrolls into view with the last card.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 40.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 4.dp)
        ) {
            Text(
                text = fmt(change.price),
                color = priceColor,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.displaySmall.tabular()
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The sign comes from changeSign, and the magnitude goes through abs so a negative
                // change isn't shown with two signs.
                Text(
                    text = "$changeSign ${fmt(abs(change.chg))}",
                    color = priceColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.tabular()
                )
                Spacer(modifier = Modifier.width(8.dp))
                // A "+" is added for zero and positive percentages. Negative values get no added
                // prefix.
                Text(
                    text = "${if (change.pct >= 0) "+" else ""}${fmt(change.pct)}%",
                    color = priceColor,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium.tabular()
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Only the exact status "open" counts as trading. Any other value greys the dot,
                // stops its pulse and shows the closed label.
                val dotColor = if (marketStatus == "open") colors.up else MaterialTheme.colorScheme.outline
                PulseDot(
                    color = dotColor,
                    active = marketStatus == "open",
                    size = 6.dp
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = if (marketStatus == "open") "盤中即時" else "已收盤",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        // Chart mode toggle and range selector. The active range chip uses the filled
        // secondaryContainer; inactive chips stay text-only.
        Row(verticalAlignment = Alignment.CenterVertically) {
            SingleChoiceSegmentedButtonRow {
                // Leaving candle mode clears the chart selection. Switching to candles keeps
                // whatever selection exists.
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
            // The weighted spacer pushes the range chips to the far end of the row.
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // The chip's position in RANGES is what selectedRange stores, so reordering RANGES
                // changes which range a stored index means. Only the label is used here.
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
        Spacer(modifier = Modifier.height(10.dp))
        ElevatedCard {
            stockDetailCardContent(
                change,
                colors,
                chartPoints,
                previousClose,
                chartBars,
                viewModel,
                chartModeState,
                selectedRangeState,
                chartSelectionState,
                chartState,
                chartInput
            )
        }
        // The whole group section, including the create form, is left out when showGroups is
        // false.
        if (showGroups) {
            SectionHead(title = "群組")
            ElevatedCard {
                Column {
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        groupRowContent(
                            groupsState,
                            item,
                            scope,
                            container,
                            joinCode,
                            isSubmittingState,
                            showGroupFormState
                        )
                    }
                    // The inline create form shows only after groupRowContent or this row sets
                    // showGroupForm.
                    if (showGroupForm) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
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
                            // The button stays disabled while a submission is in flight or the
                            // name is blank. This keeps a second tap from creating a duplicate
                            // group.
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
                            // Cancelling also clears the typed name, so reopening the form starts
                            // empty.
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
        SectionHead(
            title = "我的價到通知",
            content = {
                TextButton(
                    onClick = {
                        showAddAlert = true
                    }, content = {
                        Text(stringResource(R.string.set_alert_button_label))
                    }
                )
            })
        ElevatedCard {
            // In the empty state the whole card is a tap target with the same effect as the
            // header's button.
            if (alerts.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = {
                            showAddAlert = true
                        })
                        .padding(22.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "還沒有價到通知，立即設定",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                alerts.forEachIndexed { i, alert ->
                    if (i > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 15.dp))
                    // Only "price_lte" gets the down tone. Every other condition, including
                    // unknown ones, is drawn with the up tone.
                    val tone = if (alert.condition == "price_lte") colors.down else colors.up
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(onLongClick = {
                                alertLongPressAction(alert, alertToDeleteState)
                            }, onClick = {
                                alertTapAction(alert, editingAlertState)
                            })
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
                                if (alert.channels.push) {
                                    ChannelPill(
                                        label = "推播",
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                }
                                if (alert.channels.inApp) {
                                    ChannelPill(
                                        label = "站內",
                                        color = MaterialTheme.colorScheme.outline
                                    )
                                }
                            }
                        }
                        // The switch is on only for status "active", and any other status shows it
                        // off. It holds no local state, so it follows alertsState once
                        // alertToggled takes effect.
                        Switch(
                            checked = alert.status == "active",
                            onCheckedChange = {
                                alertToggled(viewModel, alert, it)
                            }
                        )
                    }
                }
            }
        }
        // The count in the title is the size of the followers list currently held in state.
        SectionHead(title = "誰在關注 ${followers.size}")
        ElevatedCard {
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With no followers the placeholder is the only child, and the loop below draws
                // nothing.
                if (followers.isEmpty()) {
                    Text(
                        text = "還沒有朋友關注這支",
                        modifier = Modifier.padding(4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                followers.forEach { user ->
                    Surface(
                        modifier = Modifier.clickable {
                            // Each chip opens that follower's own profile route, keyed by the user
                            // id.
                            navController.navigate(Routes.user(user.id))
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
        SectionHead(title = "基本資訊")
        // With no bars, high and low both fall back to the current price, so amplitude comes out
        // as 0 and the open row shows 0.0.
        val lastBar = bars.lastOrNull()

        // ── Basic info ───────────────────────────────────────────────
        // Limit-up / limit-down fall back to ±10% of the previous close when the
        // quote has no positive figure.
        val high = lastBar?.high ?: change.price
        val low = lastBar?.low ?: change.price
        // Amplitude is the day's high-low spread as a percentage of the previous close. A zero
        // close yields 0 instead of dividing by zero. For example, high 105, low 95 and close 100
        // give 10.0.
        val amplitude = if (previousClose == 0.0) 0.0 else ((high - low) / previousClose) * 100
        // For example, with no positive limit in the quote and a previous close of 50, limit-up is
        // 55.0 and limit-down is 45.0. A previous close of 0 makes both limits 0.
        val limitUp = quote?.limitUp?.takeIf { it > 0 } ?: previousClose * 1.10
        val limitDown = quote?.limitDown?.takeIf { it > 0 } ?: previousClose * 0.90
        // Volume prefers the quote, then the last bar, and finally 0, so the row always has a
        // number.
        val volume = quote?.volume ?: lastBar?.volume ?: 0.0
        val dash = "—"
        val market = stock?.market.orEmpty()
        // An empty or unrecognised market code falls into the else branch and gets the same label
        // as the listed market.
        val marketLabel = when (market) {
            "otc" -> "上櫃"
            "emerging" -> "興櫃"
            else -> "上市"
        }
        // A missing or blank industry shows the dash rather than an empty value.
        val industry = stock?.industry?.takeIf { it.isNotBlank() } ?: dash

        // The list order is the display order of the basic-information rows. A null colour falls
        // back to onSurface when drawn.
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
