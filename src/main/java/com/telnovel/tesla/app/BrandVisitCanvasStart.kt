/*
 * Starts the bubble fall, telling the engine whether motion is reduced or has already played, then
 * marks it played only when a catalog exists.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

private fun brandVisitCanvasStart(
    engine: BrandBubblePhysics,
    reduceMotion: Boolean,
    catalog: BrandVisitCatalog?,
    hasAnimated: MutableState<Boolean>,
    frames: MutableState<List<BrandBubble>>
) {
    engine.beginFalling(reduceMotion || hasAnimated.value)
    hasAnimated.value = catalog != null
    frames.value = engine.frames
}
