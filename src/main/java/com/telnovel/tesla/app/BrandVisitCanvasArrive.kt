/*
 * Under reduced motion, snaps the bubbles straight to their packed layout and publishes the
 * frames, then reports arrival at most once and only when a catalog exists; otherwise it does
 * nothing.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun brandVisitCanvasArrive(
    reduceMotion: Boolean,
    engine: BrandBubblePhysics,
    catalog: BrandVisitCatalog?,
    frames: MutableState<List<BrandBubble>>,
    reportedArrival: MutableState<Boolean>,
    currentFinished: State<() -> Unit>
) {
    if (reduceMotion) {
        engine.resetToPacking()
        frames.value = engine.frames
        if (catalog != null && !reportedArrival.value) {
            reportedArrival.value = true
            currentFinished.value.invoke()
        }
    }
}
