package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Pages on vertical drags past the touch slop; horizontal movement past it, or a second finger,
 * gives the gesture up until the next down.
 */
internal suspend fun PointerInputScope.detectOtherVehicleHomePaging(
    paging: OtherVehicleHomePaging,
    allowed: (Offset) -> Boolean,
) {
    val velocityTracker = VelocityTracker()
    awaitEachGesture {
        // Initial pass with requireUnconsumed = false, so paging still sees a down or move that a
        // child consumes.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var dragging = false
        var finished = false
        var canPage = allowed(down.position)
        var previous = down.position
        var total = Offset.Zero
        var pressed = down.pressed
        velocityTracker.resetTracking()
        velocityTracker.addPosition(down.uptimeMillis, down.position)
        try {
            while (pressed) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                val pressedCount = event.changes.count { it.pressed }
                // A lost pointer or a second pressed finger cancels any active drag with zero
                // velocity and turns paging off for this gesture.
                if (change == null || pressedCount > 1) {
                    if (dragging) {
                        paging.finish(0f, true)
                        dragging = false
                    }
                    pressed = change?.pressed == true
                    canPage = false
                    continue
                }

                val delta = change.position - previous
                previous = change.position
                total += delta
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                // Vertical movement past the touch slop starts paging; horizontal movement gives the gesture up.
                if (canPage && !dragging) {
                    if (kotlin.math.abs(total.y) > viewConfiguration.touchSlop &&
                        kotlin.math.abs(total.y) > kotlin.math.abs(total.x)
                    ) {
                        // startDrag can refuse; paging then stays off for the rest of this
                        // gesture.
                        dragging = paging.startDrag()
                        if (!dragging) canPage = false
                    } else if (
                        kotlin.math.abs(total.x) > viewConfiguration.touchSlop &&
                        kotlin.math.abs(total.x) >= kotlin.math.abs(total.y)
                    ) {
                        canPage = false
                    }
                }
                if (dragging) {
                    change.consume()
                    // Receives the total vertical offset since the down, not the per-event delta.
                    paging.drag(total.y)
                }
                pressed = change.pressed
                if (!pressed) {
                    if (dragging) paging.finish(velocityTracker.calculateVelocity().y)
                    finished = true
                }
            }
        } finally {
            // Runs when the gesture coroutine is cancelled mid-drag, so the pager is not left
            // dragging.
            if (dragging && !finished) paging.finish(0f, true)
        }
    }
}

internal suspend fun captureOtherVehicleHomePage(window: Window?, bounds: Rect): ImageBitmap? {
    if (window == null || bounds.isEmpty) return null
    val sourceBounds = android.graphics.Rect(
        bounds.left.roundToInt(),
        bounds.top.roundToInt(),
        bounds.right.roundToInt(),
        bounds.bottom.roundToInt(),
    )
    // Clips the rounded bounds to the decor view, giving null when the area lies outside it.
    if (
        !sourceBounds.intersect(0, 0, window.decorView.width, window.decorView.height) ||
        sourceBounds.isEmpty
    ) {
        return null
    }
    val bitmap = Bitmap.createBitmap(
        sourceBounds.width(),
        sourceBounds.height(),
        Bitmap.Config.ARGB_8888,
    )
    return suspendCancellableCoroutine { continuation ->
        try {
            PixelCopy.request(
                window,
                sourceBounds,
                bitmap,
                { result ->
                    if (!continuation.isActive) {
                        // The caller stopped waiting, so nothing else will release this bitmap.
                        bitmap.recycle()
                    } else if (result == PixelCopy.SUCCESS) {
                        continuation.resume(bitmap.asImageBitmap())
                    } else {
                        bitmap.recycle()
                        continuation.resume(null)
                    }
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (_: Exception) {
            // If the request throws, the callback never runs, so the bitmap is released and null
            // returned here.
            bitmap.recycle()
            if (continuation.isActive) continuation.resume(null)
        }
    }
}
