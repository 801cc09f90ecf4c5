/*
 * Draws a price chart on a Compose Canvas: in candle mode a zoomable, pannable window with
 * moving-average overlays, volume bars, alert lines and a current-price marker, and in line mode
 * every close with a gradient fill. A remembered ChartDomain, rebuilt from the visible bars, maps
 * prices to y when drawing, and priceAtY maps y back to prices for taps and drags. The gesture
 * blocks restart only when bars, mode or visibleCount change, so they read the latest domain,
 * alerts, pick and callbacks through rememberUpdatedState holders. Picking an alert price and
 * editing an existing alert line both turn off zooming. Picks and alert moves go out through
 * callbacks, and the chart shows them only once the caller passes the new values back in.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.ui.theme.LocalRiseColors
import com.oblera.mobile.ui.theme.tabular
import com.oblera.mobile.util.axisPrice
import com.oblera.mobile.util.fmt
import com.oblera.mobile.util.shortDate
import com.oblera.mobile.util.snapToTick
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Number of horizontal bands; the grid loop runs 0..GRID_ROWS, so 4 gives 5 lines with price
 * labels at the top, each quarter and the bottom.
 */
private const val GRID_ROWS = 4

/**
 * Fewest bars the candle window may shrink to, as a Float because the zoom count is fractional;
 * shorter histories show all their bars, but the window is never below 2.
 */
private const val MIN_VISIBLE = 15f

/**
 * Total canvas height; the price band is what is left after the volume band, gap and time axis,
 * 232 - 34 - 8 - 16 = 174 dp.
 */
private val CHART_HEIGHT = 232.dp

/**
 * The volume, gap and time-axis heights are subtracted from the canvas height in every price-band
 * computation, both for drawing and for hit testing, so changing one moves both together.
 */
internal val VOL_HEIGHT = 34.dp

internal val VOL_GAP = 8.dp

internal val TIME_AXIS_HEIGHT = 16.dp

/**
 * Strip on the right reserved for price labels; the plot width is the canvas width less this,
 * floored at 40 px.
 */
internal val PRICE_AXIS_WIDTH = 52.dp

/**
 * Size of the circular handle used to drag the picked price.
 */
private val PICK_HANDLE_SIZE = 48.dp

/**
 * Moving-average window lengths, matched by index with MA_COLORS and with the series in maSeries.
 */
private val MA_PERIODS = listOf(5, 10, 20)

private val MA_COLORS = listOf(
    Color(0xFFF59E0B),
    Color(0xFF3B82F6),
    Color(0xFFA855F7),
)

/**
 * Used for alert lines whose isUp is true, and for the pick when it is at or above the anchor
 * price.
 */
private val ALERT_UP_COLOR = Color(0xFFE0409A)

/**
 * Used for alert lines whose isUp is false, and for the pick when it is below the anchor price.
 */
private val ALERT_DOWN_COLOR = Color(0xFF0D9488)

/**
 * Color of the dashed current-price line and its two tags in candle mode.
 */
private val CURRENT_PRICE_COLOR = Color(0xFF2962FF)

/** Price value for a local y position; y is clamped to the price band and the result snapped to a tick. */
private fun priceAtY(y: Float, priceH: Float, dom: ChartDomain): Double {
    // Clamping first keeps drags beyond the band from producing prices outside it. With hi 110,
    // span 20 and priceH 200, y = 50 gives 110 - 0.25 * 20 = 105 before snapping.
    val clamped = y.coerceIn(0f, priceH)
    // The divisor is floored at 1 so a zero-height band cannot divide by zero; the outer clamp
    // keeps the snapped value inside the domain in case snapping moves it past an edge.
    return snapToTick(dom.hi - clamped / priceH.coerceAtLeast(1f) * dom.span)
        .coerceIn(dom.lo, dom.hi)
}

/**
 * Simple moving average of closes kept as a running sum: each close is added and the close period
 * steps back is removed. With period 5, indexes 0..3 stay NaN and index 4 holds the mean of closes
 * 0..4.
 */
private fun movingAverage(bars: List<KBar>, period: Int): DoubleArray {
    val out = DoubleArray(bars.size) { Double.NaN }
    var sum = 0.0
    for (i in bars.indices) {
        sum += bars[i].close
        if (i >= period) sum -= bars[i - period].close
        // From index period - 1 on, the window holds exactly period closes; the leading NaN
        // entries are what the MA row shows as -- and what the overlay path skips.
        if (i >= period - 1) out[i] = sum / period
    }
    return out
}

/** Bar index under x in line mode, for a plot [plotWidth] wide (the canvas less the price axis). */
internal fun lineIndexAt(x: Float, plotWidth: Float, count: Int): Int {
    // Each bar gets a step of the plot width divided by count, as the Canvas draws it, and the
    // bar's centre sits half a step in. With width 500 and 10 bars the step is 50, so x = 75 gives
    // (75 - 25) / 50 = 1, which is index 1. The result is clamped so taps past either end hit the
    // first or last bar.
    val step = plotWidth / count
    return ((x - step / 2) / step).roundToInt().coerceIn(0, count - 1)
}

/**
 * A lastPrice of zero or less means there is no live price, so the last bar's close is used.
 * visibleCount sets the first candle window, and a change to it or to bars resets zoom and pan. A
 * non-null pickPrice in candle mode turns on picking, which shows the handle and sends taps and
 * drags to onPickPriceChange. onAlertMove and onAlertDelete receive the ids from alertLines.
 */
@Composable
fun TradingChart(
    bars: List<KBar>,
    previousClose: Double,
    mode: ChartMode,
    modifier: Modifier = Modifier,
    alertLines: List<ChartAlertLine> = emptyList(),
    lastPrice: Double = 0.0,
    visibleCount: Int? = null,
    pickPrice: Double? = null,
    onPickPriceChange: ((Double) -> Unit)? = null,
    onAlertMove: ((String, Double) -> Unit)? = null,
    onAlertDelete: ((String) -> Unit)? = null,
) {
    val c = LocalRiseColors.current
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val axis = MaterialTheme.colorScheme.onSurfaceVariant
    val panelFill = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface

    // Reference price for the pick color; it is 0.0 when there is no live price and there are no
    // bars.
    val anchor = if (lastPrice > 0.0) lastPrice else bars.lastOrNull()?.close ?: 0.0
    // With no pick the anchor is compared with itself, so the color falls back to the up color.
    val activeColor = if ((pickPrice ?: anchor) >= anchor) ALERT_UP_COLOR else ALERT_DOWN_COLOR
    val textMeasurer = rememberTextMeasurer()
    val haptic = LocalHapticFeedback.current
    val bellPainter = rememberVectorPainter(Icons.Outlined.Notifications)

    // Selection state
    var selectedIndex by remember(bars) { mutableStateOf<Int?>(null) }
    // Null when nothing is selected or the index is out of range; remember(bars) resets the
    // selection whenever bars changes.
    val chosen = selectedIndex?.let { bars.getOrNull(it) }
    // The gesture coroutines are started once per key set, so they read these holders rather than
    // the captured parameters to see the current pick state.
    val picking = rememberUpdatedState(mode == ChartMode.CANDLE && pickPrice != null)
    val currentPick = rememberUpdatedState(pickPrice)

    // Candle viewport: number of visible bars and the (exclusive) end position
    val total = bars.size.toFloat()
    // Smallest window size: MIN_VISIBLE bars, or all bars if there are fewer, but at least 2. With
    // 8 bars it is 8; with 1 bar it is 2.
    val minCount = min(MIN_VISIBLE, total).coerceAtLeast(2f)
    // Fractional count of visible bars, starting at visibleCount or at every bar and clamped to
    // [minCount, max(total, minCount)]; the max keeps the range valid when there are fewer than 2
    // bars. With 100 bars and visibleCount 40 it starts at 40.
    var zoomCount by remember(bars, visibleCount) {
        mutableStateOf((visibleCount?.toFloat() ?: total).coerceIn(minCount, max(total, minCount)))
    }
    // Exclusive end of the candle window in bar units, starting at the newest bar; the window runs
    // from viewEnd - zoomCount to viewEnd.
    var viewEnd by remember(bars, visibleCount) { mutableStateOf(total) }
    // Keyed only on bars, so zooming and panning don't recompute the averages; each series is as
    // long as bars.
    val maSeries = remember(bars) { MA_PERIODS.map { movingAverage(bars, it) } }

    // Alert line being edited and its dragged price
    val selectedAlert = remember { mutableStateOf<String?>(null) }
    // Price shown while the selected alert is dragged. It is sent to onAlertMove at drag end and
    // cleared by this effect, by a tap away from the lines, by a drag cancel or by deleting.
    val alertDrag = remember { mutableStateOf<Double?>(null) }

    // A change to the alert list, the mode or whether a pick is active drops the alert selection
    // and its drag price, so an edit doesn't carry over into the new state; moving an existing
    // pick does not restart this.
    LaunchedEffect(alertLines, mode, pickPrice != null) {
        selectedAlert.value = null
        alertDrag.value = null
    }

    // Price range for the y axis, rebuilt when bars, mode or the candle window change. Candle mode
    // uses the highs and lows of the visible slice; line mode uses every close plus previousClose
    // so the reference line fits. It is null with fewer than two bars, which stops drawing and tap
    // handling.
    val domain = remember(bars, previousClose, mode, zoomCount, viewEnd) {
        if (bars.size < 2) {
            null
        } else {
            val candle = mode == ChartMode.CANDLE
            val visibleBars = if (candle) {
                // The slice start rounds down and the end rounds up, so a partly visible bar at
                // either edge counts toward the range; the end is at least s + 1, so the slice
                // always holds a bar. With viewEnd 100 and zoomCount 40.5 the slice is bars 59
                // until 100.
                val s = floor(viewEnd - zoomCount).toInt().coerceIn(0, bars.size - 1)
                bars.subList(s, ceil(viewEnd).toInt().coerceIn(s + 1, bars.size))
            } else {
                bars
            }
            var hi = visibleBars.maxOf { if (candle) it.high else it.close }
            var lo = visibleBars.minOf { if (candle) it.low else it.close }
            if (!candle) {
                hi = max(hi, previousClose)
                lo = min(lo, previousClose)
            }
            // Pad the range by 8% so the extremes don't touch the edges.
            val pad = ((hi - lo).takeIf { it != 0.0 } ?: (0.01 * hi)) * 0.08
            val top = hi + pad
            val bottom = lo - pad
            // The span falls back to 1.0 when top and bottom are equal, as when every price is 0,
            // so the divisions by span in yOf and priceAtY stay finite.
            ChartDomain(top, bottom, (top - bottom).takeIf { it != 0.0 } ?: 1.0)
        }
    }

    // The pointerInput keys don't include the domain, alerts or callbacks; without these holders a
    // gesture would keep the values from when its block started.
    val domainState = rememberUpdatedState(domain)
    val alertsState = rememberUpdatedState(alertLines)
    val pickChange = rememberUpdatedState(onPickPriceChange)
    val alertMove = rememberUpdatedState(onAlertMove)

    Column(modifier = modifier) {
        val headerPick = if (mode == ChartMode.CANDLE) pickPrice else null
        // The header keeps its 18 dp height and is hidden by alpha rather than removed, so the
        // chart below doesn't shift when a bar is selected or a pick starts.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp)
                .padding(horizontal = 4.dp)
                .graphicsLayer { alpha = if (chosen == null && headerPick == null) 0f else 1f },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In candle mode with an active pick, the header shows the pick in the pick color and
            // a hint; otherwise it shows the selected bar.
            if (headerPick != null) {
                Text(
                    text = "通知價 " + fmt(headerPick),
                    color = activeColor,
                    fontWeight = FontWeight.Bold,
                    style = tabular(MaterialTheme.typography.labelSmall),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "拖曳把手或點擊圖表調整",
                    color = axis,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else if (chosen != null) {
                // The value color follows the bar itself, up when the close is at or above the
                // open, the same rule the candles use.
                val valueColor = if (chosen.close >= chosen.open) c.up else c.down
                Text(
                    text = shortDate(chosen.date),
                    color = axis,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Each label is paired with the open, high, low and close, in that order.
                for ((label, value) in listOf(
                    "開" to chosen.open,
                    "高" to chosen.high,
                    "低" to chosen.low,
                    "收" to chosen.close,
                )) {
                    Spacer(Modifier.width(10.dp))
                    Text(label, color = axis, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.width(2.dp))
                    Text(
                        text = fmt(value),
                        color = valueColor,
                        fontWeight = FontWeight.Bold,
                        style = tabular(MaterialTheme.typography.labelSmall),
                    )
                }
            }
        }

        // The MA row appears only in candle mode and shows the averages at the selected bar, or at
        // the newest bar when nothing is selected.
        if (mode == ChartMode.CANDLE && bars.isNotEmpty()) {
            // MA 指標行
            val maIndex = (selectedIndex ?: bars.size - 1).coerceIn(0, bars.size - 1)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(16.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MA_PERIODS.forEachIndexed { i, p ->
                    if (i > 0) Spacer(Modifier.width(10.dp))
                    // getOrNull guards the index, and a NaN entry marks a window that isn't full
                    // yet, so the first period - 1 bars show --.
                    val v = maSeries[i].getOrNull(maIndex)
                    val shown = if (v != null && !v.isNaN()) fmt(v) else "--"
                    Text(
                        text = "MA$p $shown",
                        color = MA_COLORS[i],
                        fontWeight = FontWeight.SemiBold,
                        style = tabular(MaterialTheme.typography.labelSmall),
                    )
                }
            }
        }

        // The Canvas and the overlays below share this box, so overlay positions computed from
        // CHART_HEIGHT match the canvas size.
        Box(modifier = Modifier.fillMaxWidth().height(CHART_HEIGHT)) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(bars, mode, visibleCount) {
                        // Pinch to zoom and pan through the candle history.
                        if (mode != ChartMode.CANDLE) return@pointerInput
                        // Zoom divides the window count, so spreading the fingers (zoom > 1) shows
                        // fewer bars. Pan turns pixels into bars through the per-bar width: with a
                        // 400 px plot and 40 bars each bar is 10 px, so a 50 px drag to the right
                        // moves viewEnd 5 bars back. The gesture is ignored while picking or
                        // editing an alert so it can't compete with those drags.
                        detectTransformGestures { _, pan, zoom, _ ->
                            if (picking.value || selectedAlert.value != null) return@detectTransformGestures
                            val all = bars.size.toFloat()
                            val lowest = min(MIN_VISIBLE, all).coerceAtLeast(2f)
                            // Same bounds as the initial zoomCount, recomputed from the current
                            // bar count.
                            val count = (zoomCount / zoom).coerceIn(lowest, max(all, lowest))
                            val chartW = max(40f, size.width - PRICE_AXIS_WIDTH.toPx())
                            val shifted = viewEnd - pan.x / (chartW / count)
                            zoomCount = count
                            // Keeps viewEnd between count, so the window starts at or after bar 0,
                            // and all, so it ends at the newest bar; the min keeps the range valid
                            // when count exceeds the bar count.
                            viewEnd = shifted.coerceIn(min(count, all), all)
                            // Clears the selection so the crosshair and header don't stay on a bar
                            // the pan may have moved out of view.
                            selectedIndex = null
                        }
                    }
                    .pointerInput(bars, mode, visibleCount) {
                        // Taps and drags run in sibling coroutines so both detectors watch the
                        // same pointer stream; the enclosing scope keeps the block running until
                        // both return.
                        coroutineScope {
                            launch {
                                detectTapGestures(
                                    // A long press in candle mode picks the price under the finger,
                                    // which starts a pick ("長按線上一點可加價格提醒").
                                    onLongPress = { offset ->
                                        val dom = domainState.value
                                        if (dom != null && mode == ChartMode.CANDLE && !picking.value) {
                                            // Same price-band height as the Canvas computes, taken
                                            // from the current size.
                                            val priceH = size.height - VOL_HEIGHT.toPx() - VOL_GAP.toPx() - TIME_AXIS_HEIGHT.toPx()
                                            // Only the callback is called here; picking turns on
                                            // when the caller passes a non-null pickPrice back.
                                            pickChange.value?.invoke(priceAtY(offset.y, priceH, dom))
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        }
                                    },
                                ) { offset ->
                                    val dom = domainState.value ?: return@detectTapGestures
                                    if (bars.size < 2) return@detectTapGestures
                                    val priceH = size.height - VOL_HEIGHT.toPx() - VOL_GAP.toPx() - TIME_AXIS_HEIGHT.toPx()
                                    val chartW = max(40f, size.width - PRICE_AXIS_WIDTH.toPx())
                                    // While picking, a tap moves the pick to the tapped price and
                                    // does nothing else.
                                    if (picking.value) {
                                        pickChange.value?.invoke(priceAtY(offset.y, priceH, dom))
                                        return@detectTapGestures
                                    }
                                    // A line counts as hit when its y is within 12 dp of the tap;
                                    // when lines overlap, the first in list order wins, and taps
                                    // on the price-axis strip never select a line.
                                    if (mode == ChartMode.CANDLE) {
                                        // Tapping near an alert line selects it for editing.
                                        val hit = alertsState.value.firstOrNull { line ->
                                            abs(((dom.hi - line.price) / dom.span * priceH).toFloat() - offset.y) <= 12.dp.toPx()
                                        }
                                        if (hit != null && offset.x <= chartW) {
                                            // Tapping the selected line again deselects it;
                                            // tapping another switches to it, and either way any
                                            // dragged price is dropped.
                                            selectedAlert.value = if (selectedAlert.value == hit.id) null else hit.id
                                            alertDrag.value = null
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            return@detectTapGestures
                                        }
                                        // A tap away from every line ends editing before the tap
                                        // falls through to bar selection.
                                        selectedAlert.value = null
                                        alertDrag.value = null
                                    }
                                    // Candle mode floors the window start plus x divided by the
                                    // bar width. With a window starting at 60 and 40 bars over 400
                                    // px, x = 125 gives floor(60 + 12.5) = 72.
                                    val hitIndex = if (mode == ChartMode.CANDLE) {
                                        val first = viewEnd - zoomCount
                                        floor(first + offset.x / (chartW / zoomCount)).toInt().coerceIn(0, bars.size - 1)
                                    } else {
                                        lineIndexAt(offset.x, chartW, bars.size)
                                    }
                                    // Tapping the selected bar again clears the selection.
                                    selectedIndex = if (selectedIndex == hitIndex) null else hitIndex
                                }
                            }
                            launch {
                                // Dragging the selected alert line moves its price.
                                var dragging: String? = null
                                // Only a drag that starts in candle mode, outside picking and with
                                // an alert selected is tracked. The id is captured at the start,
                                // so the line being moved stays fixed for the rest of the drag.
                                // The price is reported only at drag end, and a cancel discards
                                // it.
                                detectDragGestures(
                                    onDragStart = {
                                        dragging = if (mode == ChartMode.CANDLE && !picking.value) selectedAlert.value else null
                                    },
                                    onDragEnd = {
                                        val id = dragging
                                        val price = alertDrag.value
                                        dragging = null
                                        if (id != null && price != null) {
                                            alertMove.value?.invoke(id, price)
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        }
                                    },
                                    onDragCancel = {
                                        dragging = null
                                        alertDrag.value = null
                                    },
                                ) { change, _ ->
                                    if (dragging == null) return@detectDragGestures
                                    val dom = domainState.value ?: return@detectDragGestures
                                    // Only tracked drags are consumed, so other drags on the
                                    // canvas are left alone.
                                    change.consume()
                                    val priceH = size.height - VOL_HEIGHT.toPx() - VOL_GAP.toPx() - TIME_AXIS_HEIGHT.toPx()
                                    // The price follows the finger's absolute y, snapped and
                                    // clamped by priceAtY.
                                    alertDrag.value = priceAtY(change.position.y, priceH, dom)
                                }
                            }
                        }
                    },
            ) {
                // With fewer than two bars the domain is null anyway, so the chart is blank.
                if (bars.size < 2 || domain == null) return@Canvas
                val axisW = PRICE_AXIS_WIDTH.toPx()
                val volH = VOL_HEIGHT.toPx()
                val gap = VOL_GAP.toPx()
                val timeH = TIME_AXIS_HEIGHT.toPx()
                val chartW = max(40f, size.width - axisW)
                // From top to bottom the canvas holds the price band, the gap, the volume band and
                // the time axis.
                val priceH = size.height - volH - gap - timeH
                val volTop = priceH + gap

                // Visible slice
                val vCount = if (mode == ChartMode.CANDLE) zoomCount else bars.size.toFloat()
                // Line mode always shows every bar and ignores zoom and pan.
                val vEnd = if (mode == ChartMode.CANDLE) viewEnd else bars.size.toFloat()
                val vStart = vEnd - vCount
                // Width per bar; xOf puts bar i's centre at (i - vStart) * step + step / 2, so a
                // fractional vStart pushes the first bar partly off the left edge.
                val step = chartW / vCount
                // si and ei are the first and last bars at least partly in view, both inclusive.
                // With vStart 59.5 and vEnd 100, si is 59 and ei is 99.
                val si = floor(vStart).toInt().coerceIn(0, bars.size - 1)
                val ei = (ceil(vEnd).toInt() - 1).coerceIn(si, bars.size - 1)
                val hi = domain.hi
                val span = domain.span
                // Starting at 1 keeps the volume heights from dividing by zero; only the visible
                // bars set the scale.
                var maxVol = 1.0
                for (i in si..ei) maxVol = max(maxVol, bars[i].volume.toDouble())
                val lastBar = bars.last()
                // The line color compares the newest close with previousClose, while each candle
                // compares its own close with its open.
                val lineColor = if (lastBar.close >= previousClose) c.up else c.down
                val axisStyle = TextStyle(color = axis, fontSize = 9.5.sp, fontFeatureSettings = "tnum")
                val dash = PathEffect.dashPathEffect(floatArrayOf(6f, 6f))

                fun xOf(i: Int) = (i - vStart) * step + step / 2
                // Inverse of priceAtY before snapping: hi maps to 0 and hi - span maps to priceH.
                fun yOf(p: Double) = ((hi - p) / span * priceH).toFloat()

                // Grid
                for (k in 0..GRID_ROWS) {
                    // Labels step down from hi by span / GRID_ROWS, and the top label is clamped
                    // so it stays inside the canvas.
                    val y = priceH / GRID_ROWS * k
                    drawLine(gridColor, Offset(0f, y), Offset(chartW, y), strokeWidth = 1f)
                    drawText(
                        textMeasurer = textMeasurer,
                        text = axisPrice(hi - span / GRID_ROWS * k),
                        topLeft = Offset(chartW + 6.dp.toPx(), (y - 6.dp.toPx()).coerceAtLeast(0f)),
                        style = axisStyle,
                    )
                }

                // Prev close reference
                if (previousClose >= domain.lo && previousClose <= hi) {
                    // The reference line is drawn only when previousClose lies inside the domain;
                    // in line mode the domain always includes it.
                    val yRef = yOf(previousClose)
                    drawLine(
                        color = axis,
                        start = Offset(0f, yRef),
                        end = Offset(chartW, yRef),
                        strokeWidth = 1.5f,
                        pathEffect = dash,
                    )
                }

                // The candle body is 62% of a bar's width, held between 1.5 dp and 10 dp; the
                // volume bars reuse this width.
                val bodyW = max(1.5.dp.toPx(), min(10.dp.toPx(), 0.62f * step))
                // Any mode other than LINE draws candles. The clip keeps wicks and averages off
                // the price axis and the volume band, with 1 dp of slack at the bottom.
                if (mode != ChartMode.LINE) {
                    clipRect(0f, 0f, chartW, priceH + 1.dp.toPx()) {
                        for (i in si..ei) {
                            val b = bars[i]
                            val col = if (b.close >= b.open) c.up else c.down
                            val xc = xOf(i)
                            drawLine(col, Offset(xc, yOf(b.high)), Offset(xc, yOf(b.low)), strokeWidth = 1.dp.toPx())
                            val top = min(yOf(b.open), yOf(b.close))
                            // The body is at least 1 px tall, so a bar whose open equals its close
                            // still shows.
                            val bodyH = max(1f, abs(yOf(b.open) - yOf(b.close)))
                            drawRect(
                                color = col,
                                topLeft = Offset(xc - bodyW / 2, top),
                                size = Size(bodyW, bodyH),
                            )
                        }
                        // Moving average overlays
                        maSeries.forEachIndexed { line, series ->
                            val path = Path()
                            // The path starts at the first non-NaN value; movingAverage puts NaN
                            // only before its first full window, so lineTo never bridges a gap.
                            var moving = false
                            for (i in si..ei) {
                                val v = series[i]
                                if (!v.isNaN()) {
                                    if (!moving) {
                                        path.moveTo(xOf(i), yOf(v))
                                        moving = true
                                    } else {
                                        path.lineTo(xOf(i), yOf(v))
                                    }
                                }
                            }
                            // A series with no values in the visible slice is not drawn.
                            if (moving) {
                                drawPath(
                                    path,
                                    color = MA_COLORS[line],
                                    style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                                )
                            }
                        }
                    }
                } else {
                    // Here vStart is 0 and step is the plot width over every bar, so the first
                    // close sits half a step in from the left edge.
                    val lastY = yOf(lastBar.close)
                    val linePath = Path()
                    bars.forEachIndexed { i, b ->
                        val xp = xOf(i)
                        val yp = yOf(b.close)
                        if (i == 0) linePath.moveTo(xp, yp) else linePath.lineTo(xp, yp)
                    }
                    // The fill is the line closed down to the bottom of the price band, shaded
                    // with a gradient that fades out at priceH.
                    val fillPath = Path()
                    fillPath.addPath(linePath)
                    fillPath.lineTo(xOf(bars.size - 1), priceH)
                    fillPath.lineTo(xOf(0), priceH)
                    fillPath.close()
                    drawPath(
                        fillPath,
                        brush = Brush.verticalGradient(
                            listOf(lineColor.copy(alpha = 0.24f), lineColor.copy(alpha = 0f)),
                            startY = 0f,
                            endY = priceH,
                        ),
                    )
                    drawPath(
                        linePath,
                        color = lineColor,
                        style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                    drawCircle(
                        panelFill,
                        radius = 6.dp.toPx() / 2 + 2.dp.toPx() / 2,
                        center = Offset(xOf(bars.size - 1), lastY),
                    )
                    // The end dot sits on the newest close at the right end of the line.
                    drawCircle(lineColor, radius = 4.dp.toPx(), center = Offset(xOf(bars.size - 1), lastY))
                }

                // Volume
                val volBottom = volTop + volH
                // Volume bars are scaled to the largest visible volume and drawn up from the
                // band's bottom; with maxVol 2000, a volume of 500 fills a quarter of volH.
                clipRect(0f, volTop, chartW, volBottom) {
                    for (i in si..ei) {
                        val b = bars[i]
                        val col = if (b.close >= b.open) c.up else c.down
                        val barH = (b.volume / maxVol * volH).toFloat()
                        drawRect(
                            color = col.copy(alpha = 0.4f),
                            topLeft = Offset(xOf(i) - bodyW / 2, volTop + (volH - barH)),
                            size = Size(bodyW, barH),
                        )
                    }
                }

                // Alert lines
                val bellSize = 11.dp.toPx()
                // Alert lines are drawn in every mode, but only candle mode highlights the
                // selected line and draws it at its dragged price.
                val activeId = selectedAlert.value
                for (a in alertLines) {
                    val active = mode == ChartMode.CANDLE && a.id == activeId
                    val dragged = if (active) alertDrag.value else null
                    val price = dragged ?: a.price
                    // A line outside the domain is skipped, so zooming or panning can hide it.
                    if (price < domain.lo || price > hi) continue
                    val y = yOf(price)
                    val tint = if (a.isUp) ALERT_UP_COLOR else ALERT_DOWN_COLOR
                    drawLine(
                        color = if (active) tint else tint.copy(alpha = 0.8f),
                        start = Offset(0f, y),
                        end = Offset(chartW, y),
                        strokeWidth = (if (active) 2.dp else 1.dp).toPx(),
                        pathEffect = dash,
                    )
                    // The bell sits above the line unless that would push it past the top of the
                    // canvas; then it goes below.
                    val bellY = if (y < bellSize + 4.dp.toPx()) y + 3.dp.toPx() else y - bellSize - 3.dp.toPx()
                    val bellX = chartW - bellSize - 4.dp.toPx()
                    translate(bellX, bellY) {
                        with(bellPainter) {
                            draw(Size(bellSize, bellSize), colorFilter = ColorFilter.tint(tint))
                        }
                    }
                }

                // Current price marker
                if (mode == ChartMode.CANDLE) {
                    // Uses the live lastPrice when it is positive, otherwise the last close, and
                    // draws a dashed line, a tag inside the plot and a tag on the price axis.
                    val current = if (lastPrice > 0.0) lastPrice else lastBar.close
                    if (current >= domain.lo && current <= hi) {
                        val y = yOf(current)
                        drawLine(
                            color = CURRENT_PRICE_COLOR,
                            start = Offset(0f, y),
                            end = Offset(chartW, y),
                            strokeWidth = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 5f)),
                        )
                        val tagStyle = TextStyle(color = Color.White, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
                        // The tag width is the measured label plus 4 dp of padding on each side,
                        // matching the text offset below.
                        val tagW = textMeasurer.measure("現價", tagStyle).size.width + 8.dp.toPx()
                        val tagH = 14.dp.toPx()
                        val tagX = chartW - tagW - 20.dp.toPx()
                        // Like the bell, the tag flips below the line when there isn't room above
                        // it.
                        val tagY = if (y < 6.dp.toPx() + tagH) y + 3.dp.toPx() else y - tagH - 3.dp.toPx()
                        drawRoundRect(
                            CURRENT_PRICE_COLOR,
                            topLeft = Offset(tagX, tagY),
                            size = Size(tagW, tagH),
                            cornerRadius = CornerRadius(3.dp.toPx()),
                        )
                        drawText(textMeasurer, "現價", Offset(tagX + 4.dp.toPx(), tagY + 1.dp.toPx()), tagStyle)
                        drawRoundRect(
                            CURRENT_PRICE_COLOR,
                            topLeft = Offset(chartW + 2.dp.toPx(), y - 9.dp.toPx()),
                            size = Size(axisW - 4.dp.toPx(), 18.dp.toPx()),
                            cornerRadius = CornerRadius(4.dp.toPx()),
                        )
                        drawText(
                            textMeasurer,
                            axisPrice(current),
                            Offset(chartW + 6.dp.toPx(), y - 6.dp.toPx()),
                            axisStyle.copy(color = Color.White, fontWeight = FontWeight.Bold),
                        )
                    }
                } else {
                    // In line mode the axis tag marks the last close in the line color with no
                    // range check, since the line domain holds every close.
                    val y = yOf(lastBar.close)
                    drawRoundRect(
                        lineColor,
                        topLeft = Offset(chartW + 2.dp.toPx(), y - 9.dp.toPx()),
                        size = Size(axisW - 4.dp.toPx(), 18.dp.toPx()),
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                    drawText(
                        textMeasurer,
                        axisPrice(lastBar.close),
                        Offset(chartW + 6.dp.toPx(), y - 6.dp.toPx()),
                        axisStyle.copy(color = Color.White, fontWeight = FontWeight.Bold),
                    )
                }

                // X date labels
                val timeStyle = TextStyle(color = axis, fontSize = 9.5.sp)
                // Three date labels: the first visible bar at the left, the middle bar centred on
                // the plot, and the last visible bar right-aligned to the plot edge.
                val mid = (si + ei) / 2
                val labelY = size.height - 12.dp.toPx()
                drawText(textMeasurer, shortDate(bars[si].date), Offset(0f, labelY), timeStyle)
                val midLabel = shortDate(bars[mid].date)
                val midW = textMeasurer.measure(midLabel, timeStyle).size.width
                drawText(textMeasurer, midLabel, Offset(chartW / 2 - midW / 2, labelY), timeStyle)
                val endLabel = shortDate(bars[ei].date)
                drawText(
                    textMeasurer,
                    endLabel,
                    Offset(chartW - textMeasurer.measure(endLabel, timeStyle).size.width, labelY),
                    timeStyle,
                )

                // Picked alert price
                val pick = if (mode == ChartMode.CANDLE) pickPrice else null
                // The pick's solid line and axis tag are drawn after the alert lines and the
                // current-price marker, so they sit on top.
                if (pick != null && pick >= domain.lo && pick <= hi) {
                    val y = yOf(pick)
                    drawLine(activeColor, Offset(0f, y), Offset(chartW, y), strokeWidth = 1.5.dp.toPx())
                    drawRoundRect(
                        activeColor,
                        topLeft = Offset(chartW + 2.dp.toPx(), y - 9.dp.toPx()),
                        size = Size(axisW - 4.dp.toPx(), 18.dp.toPx()),
                        cornerRadius = CornerRadius(4.dp.toPx()),
                    )
                    drawText(
                        textMeasurer,
                        axisPrice(pick),
                        Offset(chartW + 6.dp.toPx(), y - 6.dp.toPx()),
                        axisStyle.copy(color = Color.White, fontWeight = FontWeight.Bold),
                    )
                }

                // Selected index crosshair
                val sel = selectedIndex
                // The crosshair is drawn only when the selected bar is in the visible slice;
                // getOrNull covers an index that no longer exists.
                if (sel != null && sel >= si && sel <= ei) {
                    val bar = bars.getOrNull(sel)
                    if (bar != null) {
                        val xc = xOf(sel)
                        val yc = yOf(bar.close)
                        val crossDash = PathEffect.dashPathEffect(floatArrayOf(4f, 6f))
                        // The vertical line runs through the volume band as well, down to
                        // volBottom.
                        drawLine(axis, Offset(xc, 0f), Offset(xc, volBottom), strokeWidth = 1.5f, pathEffect = crossDash)
                        drawLine(axis, Offset(0f, yc), Offset(chartW, yc), strokeWidth = 1.5f, pathEffect = crossDash)
                        // A panel-colored fill under the stroked ring makes a hollow dot on the
                        // selected close.
                        drawCircle(panelFill, radius = 3.5.dp.toPx(), center = Offset(xc, yc))
                        drawCircle(
                            onSurface,
                            radius = 3.5.dp.toPx(),
                            center = Offset(xc, yc),
                            style = Stroke(width = 1.5.dp.toPx()),
                        )
                    }
                }
            }

            val density = LocalDensity.current
            // Price-band height from the constants; it matches the Canvas's priceH because the
            // Canvas fills this CHART_HEIGHT box, and the overlays below are positioned with it.
            val priceHpx = with(density) { (CHART_HEIGHT - VOL_HEIGHT - VOL_GAP - TIME_AXIS_HEIGHT).toPx() }

            // Badge for the selected alert line
            val selectedId = selectedAlert.value
            // The badge shows only while an alert is selected in candle mode with no active pick.
            if (mode == ChartMode.CANDLE && pickPrice == null && selectedId != null && domain != null) {
                val line = alertLines.firstOrNull { it.id == selectedId }
                if (line != null) {
                    val price = alertDrag.value ?: line.price
                    val tint = if (line.isUp) ALERT_UP_COLOR else ALERT_DOWN_COLOR
                    // The price's fraction of the band is clamped to [0, 1], so a line dragged
                    // past an edge pins the badge there.
                    val badgeY = ((domain.hi - price) / domain.span).toFloat().coerceIn(0f, 1f) * priceHpx
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .offset {
                                // The offset centres the 24 dp badge on the line, then keeps it
                                // within the price band.
                                IntOffset(
                                    8.dp.roundToPx(),
                                    (badgeY - 12.dp.toPx()).roundToInt()
                                        .coerceIn(0, (priceHpx - 24.dp.toPx()).roundToInt().coerceAtLeast(0)),
                                )
                            },
                        shape = RoundedCornerShape(12.dp),
                        color = tint,
                        contentColor = Color.White,
                        shadowElevation = 3.dp,
                    ) {
                        Row(
                            modifier = Modifier
                                .height(24.dp)
                                .padding(start = 10.dp, end = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // While a drag is under way the label uses the dragged price, so it
                            // follows the line.
                            Text(
                                text = (if (line.isUp) "突破" else "跌破") + " " + fmt(price),
                                fontWeight = FontWeight.Bold,
                                style = tabular(MaterialTheme.typography.labelSmall),
                            )
                            Spacer(Modifier.width(6.dp))
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "刪除這則價到通知",
                                modifier = Modifier
                                    .size(16.dp)
                                    .clickable {
                                        // The selection is cleared before the callback, so the
                                        // badge goes away whatever the caller does with the line.
                                        selectedAlert.value = null
                                        alertDrag.value = null
                                        onAlertDelete?.invoke(line.id)
                                    },
                            )
                        }
                    }
                }
            }

            // Price picking overlay and draggable handle
            if (mode == ChartMode.CANDLE && pickPrice != null && domain != null && onPickPriceChange != null) {
                // A transparent layer over the whole chart while picking. Being above the Canvas,
                // it turns taps and drags into picks at the finger's absolute y, and it is keyed
                // on the domain so its handlers use the current range.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(domain) {
                            detectTapGestures(onTap = { onPickPriceChange(priceAtY(it.y, priceHpx, domain)) })
                        }
                        .pointerInput(domain) {
                            detectDragGestures(
                                onDragStart = { onPickPriceChange(priceAtY(it.y, priceHpx, domain)) },
                            ) { change, _ ->
                                change.consume()
                                onPickPriceChange(priceAtY(change.position.y, priceHpx, domain))
                            }
                        },
                )
                val handlePx = with(density) { PICK_HANDLE_SIZE.toPx() }
                val chartPx = with(density) { CHART_HEIGHT.toPx() }
                // The pick's position in the band, clamped to [0, 1] of priceHpx, so an off-range
                // pick pins the handle to an edge.
                val pickY = ((domain.hi - pickPrice) / domain.span).toFloat().coerceIn(0f, 1f) * priceHpx
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset {
                            // The handle is centred on pickY at the right edge over the price axis
                            // and kept within the chart's height.
                            IntOffset(
                                0,
                                (pickY - handlePx / 2).roundToInt()
                                    .coerceIn(0, (chartPx - handlePx).roundToInt().coerceAtLeast(0)),
                            )
                        }
                        .size(PICK_HANDLE_SIZE)
                        .pointerInput(domain) {
                            // The handle drags relatively: it starts from the current pick and
                            // subtracts dy scaled to price, so moving up raises the price. With
                            // span 20 and priceHpx 200, a 10 px drag upward adds 1.0. The running
                            // value stays unsnapped so small moves add up instead of being rounded
                            // away at each step.
                            var dragPrice = 0.0
                            detectDragGestures(
                                onDragStart = { dragPrice = currentPick.value ?: 0.0 },
                            ) { change, dragAmount ->
                                change.consume()
                                dragPrice = (dragPrice - dragAmount.y / priceHpx.coerceAtLeast(1f) * domain.span)
                                    .coerceIn(domain.lo, domain.hi)
                                // Only the reported value is snapped and clamped again; dragPrice
                                // itself keeps the exact sum.
                                onPickPriceChange(snapToTick(dragPrice).coerceIn(domain.lo, domain.hi))
                            }
                        },
                    shape = CircleShape,
                    color = activeColor,
                    contentColor = Color.White,
                    shadowElevation = 4.dp,
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            Icons.Filled.UnfoldMore,
                            contentDescription = "拖曳調整通知價",
                            modifier = Modifier.size(14.dp),
                        )
                        // The handle shows the pick as given, formatted for the axis.
                        Text(
                            text = axisPrice(pickPrice),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            style = tabular(MaterialTheme.typography.labelSmall),
                        )
                    }
                }
            }
        }
    }
}
