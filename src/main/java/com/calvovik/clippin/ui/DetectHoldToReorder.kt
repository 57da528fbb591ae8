package com.calvovik.clippin.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * Detects a hold-and-drag reorder. After the first down, waits up to [holdDelayMs]:
 *  - If the finger lifts first, calls the tap callback unless the change was consumed, and stops.
 *  - If the change is consumed or the finger moves past [slopPx], stops without acting.
 *  - Otherwise the drag starts: reports a move of 0 for the index read at that moment, then each
 *    vertical offset relative to the down position (consuming the changes), and on release calls
 *    the end callback with (index, wasDragged), where wasDragged tells whether the vertical
 *    movement ever exceeded [slopPx].
 *
 * The index is read once when the drag starts and stays fixed for the whole drag.
 */
internal suspend fun AwaitPointerEventScope.detectHoldToReorder(
    holdDelayMs: Long,
    indexState: State<Int>,
    onMoveState: State<(Int, Float) -> Unit>,
    slopPx: Float,
    onEndState: State<(Int, Boolean) -> Unit>,
    onTapState: State<() -> Unit>,
) {
    // A down already consumed by another handler does not start detection.
    val down = awaitFirstDown(requireUnconsumed = true)
    val pointerId = down.id
    // A null result means the timeout elapsed while the finger stayed down, unconsumed and within
    // slop. Any false result ends the gesture.
    val heldStillAndUp = withTimeoutOrNull(holdDelayMs) {
        while (true) {
            val ev = awaitPointerEvent()
            // Events for other pointers are ignored.
            val c = ev.changes.firstOrNull { it.id == pointerId } ?: continue
            when {
                !c.pressed -> {
                    if (!c.isConsumed) onTapState.value()
                    return@withTimeoutOrNull false
                }

                c.isConsumed -> return@withTimeoutOrNull false
                (c.position - down.position).getDistance() > slopPx -> return@withTimeoutOrNull false
            }
        }
    }
    if (heldStillAndUp != null) return
    // Read once, so a reorder during the drag does not change the reported index.
    val dragIndex = indexState.value
    onMoveState.value(dragIndex, 0f)
    var hasMoved = false
    while (true) {
        val ev = awaitPointerEvent()
        val c = ev.changes.firstOrNull { it.id == pointerId } ?: continue
        if (!c.pressed) break
        val dy = c.position.y - down.position.y
        // This stays true once set. With a slop of 8, dy going to 12 and back to 0 still reports a
        // drag.
        if (abs(dy) > slopPx) hasMoved = true
        // Consuming keeps other handlers, such as a scroll, from also acting on the drag.
        c.consume()
        onMoveState.value(dragIndex, dy)
    }
    onEndState.value(dragIndex, hasMoved)
}
