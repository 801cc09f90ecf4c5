/*
 * Watches pointer events after a first down and reports how the touch resolved through the Ref
 * holders: a second pointer sets multiTouch, a lift sets released, and enough accumulated movement
 * sets beyondSlop.
 */
package com.oblera.mobile.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.beforeTimeout(
    multiTouch: Ref.BooleanRef, released: Ref.BooleanRef, lastPos: Ref.ObjectRef<Offset>, moved: Ref.ObjectRef<Offset>,
    dragSelected: Boolean, slop: Float, beyondSlop: Ref.BooleanRef, down: PointerInputChange,
) {
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.changes.size > 1) { multiTouch.element = true; return }
        val change = ev.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) { released.element = true; return }
        lastPos.element = change.position
        moved.element += change.positionChangeIgnoreConsumed()
        // Moves are consumed only when dragSelected is true, so otherwise other handlers still see
        // them.
        if (dragSelected) change.consume()
        // Movement adds onto the caller's starting moved value: with slop 16, steps (10,0) then
        // (8,6) give (18,6), about 18.97 in length, which sets beyondSlop.
        if (moved.element.getDistance() > slop) { beyondSlop.element = true; return }
    }
}
