/*
 * Drives a vertical swipe that pages between home styles: a snapshot of the current page slides
 * away while the next style is shown beneath it. The pointer detector calls startDrag, then drag
 * for each move and finish on release. The first drag launches an asynchronous window capture, and
 * finish either defers to that capture or animates position to offset or back to zero. Every
 * capture and settle coroutine holds a generation token, and resetVisual bumps the generation so
 * stale results are dropped. Only commit changes committedStyle, persists it and fires the haptic.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class OtherVehicleHomePaging(
    initialStyle: Int,
    private val scope: CoroutineScope,
    private val capture: suspend () -> ImageBitmap?,
    private val persist: (Int) -> Unit,
    private val haptic: () -> Unit,
    private val reducedMotion: () -> Boolean,
    private val gestureScale: Float = 1f,
) {
    /**
     * Style being displayed; during a page it is already the incoming style. Clamped at start, so
     * an initialStyle of 5 becomes 2.
     */
    var style by mutableIntStateOf(initialStyle.coerceIn(0, 2))
        private set
    /**
     * Snapshot of the page being left; non-null means the split pages are on screen.
     */
    var outgoing by mutableStateOf<ImageBitmap?>(null)
        private set
    var position by mutableFloatStateOf(0f)
        private set
    /**
     * Full travel distance: minus the viewport height for an upward swipe, plus it for a downward
     * one, zero when idle.
     */
    var offset by mutableFloatStateOf(0f)
        private set
    var capturePending by mutableStateOf(false)
        private set
    var settling by mutableStateOf(false)
        private set

    private var viewportWidth = 0f
    private var viewportHeight = 0f
    /**
     * Token each coroutine compares after suspending, to find out whether a reset or newer launch
     * overtook it.
     */
    private var generation = 0
    private var job: Job? = null
    /**
     * Set when a capture yields null, so later drags in the same gesture stop retrying; startDrag
     * clears it.
     */
    private var captureFailed = false
    /**
     * Direction the pending or shown snapshot was taken for, or null when there is none.
     */
    private var captureUp: Boolean? = null
    private var latestTranslation = 0f
    /**
     * A finish that arrives while a capture is pending is recorded here, and the capture coroutine
     * replays it.
     */
    private var endVelocity = 0f
    private var endCancelled = false
    private var ended = false
    private var committedStyle = style

    val paging: Boolean get() = capturePending || outgoing != null
    /**
     * Offset of the incoming page from its resting place. With offset -1000 and position -300 it
     * is 700, so the incoming page starts one viewport below and rises.
     */
    val incomingTranslation: Float
        get() = if (outgoing != null) position - offset else 0f
    /**
     * Rises from 0 at position 0 to 0.2 at position equal to offset; at -300 of -1000 it is 0.2 ×
     * 0.3 = 0.06.
     */
    val outgoingScale: Float
        get() = if (outgoing != null && offset != 0f) 0.2f * (1f - abs(incomingTranslation / offset)).coerceIn(0f, 1f) else 0f
    /**
     * Switches to the incoming style once travel passes half the offset, e.g. position -600 with
     * offset -1000.
     */
    val indicatorStyle: Int
        get() = if (outgoing != null && abs(position) > abs(offset) * 0.5f) style else committedStyle

    /**
     * A size change after a nonzero size was stored cancels paging, because offset and the
     * snapshot were based on the old size; the first report only stores it.
     */
    fun viewport(width: Float, height: Float) {
        if ((viewportWidth != 0f || viewportHeight != 0f) &&
            (viewportWidth != width || viewportHeight != height)
        ) {
            cancel()
        }
        viewportWidth = width
        viewportHeight = height
    }

    /**
     * Refuses while a snapshot is shown, a capture is pending, a settle is running or the height
     * is unknown; otherwise it clears per-gesture state.
     */
    fun startDrag(): Boolean {
        if (paging || settling || viewportHeight <= 0f) return false
        latestTranslation = 0f
        ended = false
        captureFailed = false
        captureUp = null
        return true
    }

    fun drag(translation: Float) {
        latestTranslation = translation
        // With reduced motion only the translation is tracked, and finish decides from distance
        // and speed.
        if (reducedMotion() || translation == 0f || captureFailed || settling) return
        val up = translation < 0f
        var delayedFrames = false
        // Reversing against the taken snapshot discards it and recaptures after the reset has been
        // drawn.
        if (captureUp != null && captureUp != up) {
            resetVisual()
            delayedFrames = true
        }
        // When the next style equals the committed one there is nothing to page to in this
        // direction.
        val next = nextOtherVehicleHomeStyle(committedStyle, up)
        if (next == committedStyle) return
        if (outgoing != null) {
            position = otherVehicleHomePagingTranslation(translation, offset)
            return
        }
        // The running capture reads latestTranslation when it ends, so moves made meanwhile are
        // not lost.
        if (capturePending) return
        captureUp = up
        capturePending = true
        val token = ++generation
        // Starting undispatched runs the capture at once in this call until it first suspends.
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // After a direction change, let the reset state reach the screen before capturing it.
            if (delayedFrames) {
                withFrameNanos {}
                withFrameNanos {}
            }
            // Coroutine cancellation is rethrown so the job ends; any other exception counts as a
            // failed capture.
            val bitmap = try {
                capture()
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (exception: Exception) {
                null
            }
            if (generation != token) return@launch
            capturePending = false
            job = null
            if (bitmap == null) {
                captureFailed = true
            } else {
                outgoing = bitmap
                offset = if (up) -viewportHeight else viewportHeight
                style = nextOtherVehicleHomeStyle(committedStyle, up)
                // Uses latestTranslation, since the finger may have moved while the capture was
                // suspended.
                position = otherVehicleHomePagingTranslation(latestTranslation, offset)
            }
            // Replays a release that happened during the capture, with its stored velocity and
            // cancelled flag.
            if (ended) finish(endVelocity, endCancelled)
        }
    }

    fun finish(velocity: Float, cancelled: Boolean = false) {
        ended = true
        endVelocity = velocity
        endCancelled = cancelled
        // Deferred; the capture coroutine calls finish again once it completes.
        if (capturePending) return
        // Direction comes from the drag, or from velocity when nothing moved: translation 0 and
        // velocity -500 means up.
        val up = if (latestTranslation == 0f) velocity < 0f else latestTranslation < 0f
        if (reducedMotion()) {
            // Thresholds scale with gestureScale; at 2 they become 80 px or 300 × 2 = 600
            // velocity.
            if (!cancelled && (abs(latestTranslation) > 40f * gestureScale || abs(velocity) > 300f * gestureScale)) {
                commit(nextOtherVehicleHomeStyle(committedStyle, up))
            }
            resetVisual()
            return
        }
        val target = if (outgoing != null) offset else if (up) -viewportHeight else viewportHeight
        val shouldSettle = !cancelled &&
            otherVehicleHomePagingShouldComplete(latestTranslation, velocity, target)
        // Without a snapshot (failed capture or no next style) the result is committed at once,
        // with no animation.
        if (outgoing == null) {
            if (shouldSettle) commit(nextOtherVehicleHomeStyle(committedStyle, up))
            resetVisual()
            return
        }
        val destination = if (shouldSettle) offset else 0f
        val displacement = destination - position
        // Duration is in seconds, converted to milliseconds for the tween and passed as is to the
        // easing.
        val duration = otherVehicleHomePagingDuration(displacement, velocity, viewportHeight)
        val springVelocity = otherVehicleHomePagingSpringVelocity(displacement, velocity)
        val token = ++generation
        settling = true
        job = scope.launch {
            val source = position
            animate(
                initialValue = source,
                targetValue = destination,
                animationSpec = tween(
                    durationMillis = (duration * 1_000f).roundToInt(),
                    easing = HomePagingSpringEasing(springVelocity, duration),
                ),
            ) { value, _ -> position = value }
            if (generation != token) return@launch
            // style already holds the incoming style chosen when the snapshot arrived.
            if (shouldSettle) commit(style)
            resetVisual()
        }
    }

    /**
     * Pages programmatically by faking a full-viewport drag followed by a zero-velocity release.
     */
    fun advance(movingUp: Boolean) {
        if (!startDrag()) return
        latestTranslation = if (movingUp) -viewportHeight else viewportHeight
        if (reducedMotion()) {
            finish(0f)
            return
        }
        drag(latestTranslation)
        finish(0f)
    }

    /**
     * Drops any preview, capture or settle without committing.
     */
    fun cancel() {
        ended = true
        resetVisual()
    }

    /**
     * persist and haptic run only when the committed style actually changes.
     */
    private fun commit(next: Int) {
        if (next != committedStyle) {
            committedStyle = next
            style = next
            persist(next)
            haptic()
        }
    }

    // Bumping the generation invalidates any running capture or settle coroutine.
    private fun resetVisual() {
        generation++
        job?.cancel()
        job = null
        capturePending = false
        settling = false
        outgoing = null
        position = 0f
        offset = 0f
        // Restores the committed style, discarding any uncommitted preview.
        style = committedStyle
        captureUp = null
    }
}

/**
 * Feeds vertical drags from a single pointer into paging, claiming them before children and giving
 * up on horizontal or multi-touch movement.
 */
internal suspend fun PointerInputScope.detectOtherVehicleHomePaging(
    paging: OtherVehicleHomePaging,
    allowed: (Offset) -> Boolean,
) {
    val velocityTracker = VelocityTracker()
    awaitEachGesture {
        // The Initial pass lets this parent see and consume moves before its children, even when
        // they consume the down.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var dragging = false
        var finished = false
        // Paging eligibility is decided once, from where the finger first lands.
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
                // A second finger or a lost pointer cancels any drag and disables paging until the
                // tracked pointer lifts.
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
                    // With a touch slop of 8, a total of (3, -10) starts paging and (9, 5) gives
                    // it up.
                    if (kotlin.math.abs(total.y) > viewConfiguration.touchSlop &&
                        kotlin.math.abs(total.y) > kotlin.math.abs(total.x)
                    ) {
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
                    // Consumed so children see the move as taken and do not act on it as well.
                    change.consume()
                    // Passes the total distance from the down point, slop included, not the
                    // per-event delta.
                    paging.drag(total.y)
                }
                pressed = change.pressed
                if (!pressed) {
                    if (dragging) paging.finish(velocityTracker.calculateVelocity().y)
                    finished = true
                }
            }
        } finally {
            // Covers the gesture coroutine ending mid-drag, closing paging as cancelled.
            if (dragging && !finished) paging.finish(0f, true)
        }
    }
}

/**
 * Snapshots a region of the window with PixelCopy, returning null on any failure.
 */
internal suspend fun captureOtherVehicleHomePage(window: Window?, bounds: Rect): ImageBitmap? {
    if (window == null || bounds.isEmpty) return null
    val sourceBounds = android.graphics.Rect(
        bounds.left.roundToInt(),
        bounds.top.roundToInt(),
        bounds.right.roundToInt(),
        bounds.bottom.roundToInt(),
    )
    // intersect clips the rect to the decor view, so (-10, 50, 1090, 600) on a 1080-wide view
    // becomes (0, 50, 1080, 600); no overlap returns null.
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
            // The result callback runs on the main looper.
            PixelCopy.request(
                window,
                sourceBounds,
                bitmap,
                { result ->
                    if (!continuation.isActive) {
                        // The waiting coroutine was cancelled, so nothing will use the bitmap.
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
            // A request that throws is treated like a failed copy.
            bitmap.recycle()
            if (continuation.isActive) continuation.resume(null)
        }
    }
}
