/*
 * Builds the pointer handler for one candle-mode gesture and returns it as a suspend block for a
 * pointer-input scope. The chart's values arrive as State holders and are read when the finger
 * goes down, so one long-lived handler sees the current domain, alert lines and callbacks. After
 * the first touch, the handler waits up to the platform's long-press timeout while beforeTimeout
 * fills the shared holders. It then picks exactly one outcome. The results go out through the
 * MutableState arguments: cursor for the crosshair, alertDrag for the moving alert, and endIndex
 * for panning. The chart draws from these same values.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import com.oblera.mobile.data.model.KBar
import com.oblera.mobile.util.snapToTick
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * One candle-mode gesture. While picking a price, the pick follows the finger. Otherwise a drag
 * that starts on the selected alert line moves that alert (reported on release), a long press
 * shows the crosshair until release, and any other drag pans the visible bars.
 */
internal fun chartDragGesture(
    pickActive: State<Boolean>,
    domainState: State<ChartDomain>,
    selectedAlert: MutableState<String?>,
    onAlertMoveState: State<((String, Double) -> Unit)?>,
    slop: Float,
    alertLinesState: State<List<ChartAlertLine>>,
    alertDrag: MutableState<Double?>,
    onPickChangeState: State<((Double) -> Unit)?>,
    mainH: Float,
    haptics: HapticFeedback,
    w: Float,
    bars: List<KBar>,
    visibleCount: MutableState<Float>,
    endIndex: MutableState<Float>,
    cursor: MutableState<Int?>,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown()
    val dom = domainState.value
    fun priceAt(y: Float) = snapToTick(dom.hi - y.coerceIn(0f, mainH) / mainH * dom.span).coerceIn(dom.lo, dom.hi)
    if (pickActive.value) {
        // The touch-down point is reported at once, so a tap alone sets a pick. priceAt maps y
        // downward from hi. With hi 110, lo 90, mainH 200 and y 50, the price is 110 - 50/200*20 =
        // 105 before snapping and clamping.
        onPickChangeState.value?.invoke(priceAt(down.position.y))
        drag(down.id) { it.consume(); onPickChangeState.value?.invoke(priceAt(it.position.y)) }
    } else {
        // This is null when no alert is selected or when its line is no longer among the alert
        // lines.
        val selected = selectedAlert.value?.let { id -> alertLinesState.value.firstOrNull { it.id == id } }
        // This inverts priceAt. A price of 105 gives y 50 in the example above, so a touch-down at
        // y 58 with a slop of 10 grabs the line.
        val dragSelected = selected != null &&
            abs(((dom.hi - selected.price) / dom.span * mainH).toFloat() - down.position.y) <= slop
        // These holders are passed into beforeTimeout, which may write them during the wait; the
        // branches below read them once the wait ends.
        val multiTouch = Ref.BooleanRef()
        val released = Ref.BooleanRef()
        val beyondSlop = Ref.BooleanRef()
        val lastPos = Ref.ObjectRef<Offset>().apply { element = down.position }
        val moved = Ref.ObjectRef<Offset>().apply { element = Offset.Zero }
        // The block's result is compared with null, and a timeout makes it null.
        val timedOut = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            beforeTimeout(multiTouch, released, lastPos, moved, dragSelected, slop, beyondSlop, down)
        } == null
        // Bar indexes come from ChartGestureHandler.globalIndexAt, using the current width and
        // visible window.
        fun indexAt(x: Float) = ChartGestureHandler.globalIndexAt(w, bars, visibleCount, endIndex, x)
        when {
            // A second finger belongs to the pinch zoom; a release is a tap.
            multiTouch.element || released.element -> Unit
            // This branch is checked before the slop test, so a held press shows the crosshair
            // even after some movement, unless a second finger came down or the finger lifted.
            timedOut -> {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                // The crosshair starts at the last known position. Setting it back to null after
                // release hides it.
                cursor.value = indexAt(lastPos.element.x)
                drag(down.id) { it.consume(); cursor.value = indexAt(it.position.x) }
                cursor.value = null
            }
            // The finger stayed within slop and lifted before the timeout, so this case does
            // nothing.
            !beyondSlop.element -> Unit
            dragSelected && selected != null -> {
                // The line follows the finger through alertDrag, and the last value is reported
                // with the alert's id only on release.
                alertDrag.value = priceAt(lastPos.element.y)
                drag(down.id) { it.consume(); alertDrag.value = priceAt(it.position.y) }
                alertDrag.value?.let { onAlertMoveState.value?.invoke(selected.id, it) }
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            else -> {
                // A finger moving right brings older bars into view.
                fun pan(dx: Float) {
                    // dx is divided by the bar width w/n to give bars. With w 300 and n 30, each
                    // bar is 10 px, so dx 25 moves endIndex back by 2.5, clamped between n and
                    // bars.size.
                    val n = visibleCount.value
                    endIndex.value = (endIndex.value - dx / (w / n)).coerceIn(n, bars.size.toFloat())
                }
                // This applies the movement already made during the wait, so the pan does not lose
                // its first few pixels.
                pan(moved.element.x)
                drag(down.id) { it.consume(); pan(it.positionChange().x) }
            }
        }
    }
}
