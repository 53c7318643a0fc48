/*
 * Runs a per-frame loop that steps the bubble physics by the real frame time, then publishes the
 * engine's frames to Compose state and adds to an idle timer. Arrival is reported once, through
 * the latest finished callback, on the first frame the engine marks arrival done.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.brandVisitCanvasAdvance(
    visible: Boolean,
    started: Boolean,
    reduceMotion: Boolean,
    catalog: BrandVisitCatalog?,
    engine: BrandBubblePhysics,
    currentGravity: State<BrandGravity>,
    frames: MutableState<List<BrandBubble>>,
    idleElapsed: MutableDoubleState,
    reportedArrival: MutableState<Boolean>,
    currentFinished: State<() -> Unit>
) {
    // Nothing animates while hidden, before starting, under reduced motion or without a catalog.
    if (!visible || !started || reduceMotion || catalog == null) return
    var lastFrameNanos = 0L
    while (isActive) {
        withFrameNanos { frameNanos ->
            // The first frame has no predecessor, so assume a 60 fps step
            val dt = if (lastFrameNanos == 0L) 1.0 / 60.0 else (frameNanos - lastFrameNanos) / 1_000_000_000.0
            lastFrameNanos = frameNanos
            engine.advance(currentGravity.value, dt)
            frames.value = engine.frames
            // Each frame adds at most 1/30 s, so a 0.5 s stall adds only about 0.033 s of idle
            // time.
            idleElapsed.doubleValue += dt.coerceIn(0.0, 1.0 / 30.0)
            if (engine.arrivalFinished && !reportedArrival.value) {
                reportedArrival.value = true
                currentFinished.value.invoke()
            }
        }
    }
}
