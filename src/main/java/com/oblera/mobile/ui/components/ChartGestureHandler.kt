/*
 * Installs the chart's touch handling, and does nothing with fewer than two bars. In line mode, a
 * press shows a cursor that follows the finger and is cleared when the gesture ends. Other modes
 * pass each gesture to chartDragGesture with the plot geometry and the shared states.
 * globalIndexAt maps an x pixel to a bar index through the current visibleCount and endIndex
 * window.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.oblera.mobile.data.model.KBar
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

internal class ChartGestureHandler(
    private val bars: List<KBar>,
    private val mode: ChartMode,
    private val cursor: MutableState<Int?>,
    private val pickActive: State<Boolean>,
    private val domainState: State<ChartDomain>,
    private val selectedAlert: MutableState<String?>,
    private val onAlertMoveState: State<((String, Double) -> Unit)?>,
    private val alertLinesState: State<List<ChartAlertLine>>,
    private val alertDrag: MutableState<Double?>,
    private val onPickChangeState: State<((Double) -> Unit)?>,
    private val haptics: HapticFeedback,
    private val visibleCount: MutableState<Float>,
    private val endIndex: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (bars.size < 2) return@invoke
        // Height taken up below the price area by the volume band, the gap and the time axis.
        // Subtracting it gives mainH.
        val volH = VOL_HEIGHT.toPx() + VOL_GAP.toPx() + TIME_AXIS_HEIGHT.toPx()
        // The plot width leaves out the price axis and is floored at 40 px.
        val w = maxOf(40f, size.width.toFloat() - PRICE_AXIS_WIDTH.toPx())
        if (mode == ChartMode.LINE) {
            // 折线：按住显示十字光标，左右滑动跟随，松手撤销
            awaitEachGesture {
                val down = awaitFirstDown()
                cursor.value = lineIndexAt(down.position.x, w, bars.size)
                while (true) {
                    val ev = awaitPointerEvent()
                    // Only the first pointer is followed. The cursor ends when that pointer is
                    // missing or lifted.
                    val change = ev.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    cursor.value = lineIndexAt(change.position.x, w, bars.size)
                    change.consume()
                }
                // The cursor is cleared whichever way the loop ended.
                cursor.value = null
            }
            return@invoke
        }
        val mainH = size.height.toFloat() - volH
        // A 16dp slop, in pixels, is passed to the drag gesture.
        val slop = 16.dp.toPx()
        awaitEachGesture(
            chartDragGesture(
                pickActive = pickActive, domainState = domainState,
                selectedAlert = selectedAlert, onAlertMoveState = onAlertMoveState,
                slop = slop, alertLinesState = alertLinesState,
                alertDrag = alertDrag, onPickChangeState = onPickChangeState,
                mainH = mainH, haptics = haptics,
                w = w, bars = bars,
                visibleCount = visibleCount, endIndex = endIndex,
                cursor = cursor,
            )
        )
    }

    companion object {
        /** 屏幕像素 x → 对应 K 线全局索引。 */
        fun globalIndexAt(
            w: Float,
            bars: List<KBar>,
            visibleCount: MutableState<Float>,
            endIndex: MutableState<Float>,
            x: Float,
        ): Int {
            val n = visibleCount.value
            val bw = w / n
            val endIdxF = endIndex.value
            val startIdxF = endIdxF - n
            // Each bar is bw pixels wide, and the -0.5 accounts for bar centres sitting half a bar
            // in. For example, with w=300 and visibleCount=30, bw is 10. With endIndex=100 the
            // start is 70, and x=55 gives 70+5.5-0.5=75. The result is clamped to 0..bars.size-1.
            return (startIdxF + x / bw - 0.5f).roundToInt().coerceIn(0, bars.size - 1)
        }
    }
}
