/*
 * Applies two-finger transform gestures to the candle chart's view window, where visibleCount is
 * the bar width of the window and endIndex its fractional right edge. Both values are rewritten on
 * every gesture event. Nothing happens in line mode, with fewer than two bars, or while picking,
 * alert selection or the cursor is active.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.oblera.mobile.data.model.KBar
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class CandleZoomHandler(
    private val mode: ChartMode,
    private val bars: List<KBar>,
    private val pickActive: State<Boolean>,
    private val selectedAlert: MutableState<String?>,
    private val cursor: MutableState<Int?>,
    private val visibleCount: MutableState<Float>,
    private val endIndex: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // 双指缩放（X 轴伸缩），仅蜡烛模式；取价、选中价格线或显示十字线时不缩放
        if (mode != ChartMode.CANDLE || bars.size < 2) return@invoke
        detectTransformGestures { centroid, pan, zoom, _ ->
            if (pickActive.value || selectedAlert.value != null || cursor.value != null) return@detectTransformGestures
            val n = bars.size.toFloat()
            // The narrowest window is 15 bars, or every bar if there are fewer, and never less
            // than 2.
            val minW = minOf(15f, n).coerceAtLeast(2f)
            val chartW = maxOf(40f, size.width.toFloat() - PRICE_AXIS_WIDTH.toPx())
            // A non-positive zoom is treated as 1 so the width cannot flip sign or divide by zero.
            val z = if (zoom > 0f) zoom else 1f
            val w = visibleCount.value
            val oldStart = endIndex.value - w
            val anchor = (centroid.x / chartW).coerceIn(0f, 1f)
            // 以手指中心为锚点缩放，同时按两指横移量平移视图
            val newW = (w / z).coerceIn(minW, n)
            // Keeps the bar under the centroid fixed. For example, with w=100, oldStart=200,
            // anchor 0.5 and z=2, newW is 50 and newStart is 225, so bar 250 stays under the
            // fingers. The pan then shifts the window by newW/chartW bars per pixel.
            val newStart = oldStart + anchor * w - anchor * newW - pan.x * newW / chartW
            // Clamping keeps the window start at or above 0 and its end at or below n.
            endIndex.value = (newStart + newW).coerceIn(newW, n)
            visibleCount.value = newW
        }
    }
}
