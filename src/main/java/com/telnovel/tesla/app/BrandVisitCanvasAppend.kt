/*
 * Grows or shrinks the physics engine to the catalog's brand count, zero when there is no catalog,
 * then copies its frames and content height into Compose state.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

private fun brandVisitCanvasAppend(
    engine: BrandBubblePhysics,
    catalog: BrandVisitCatalog?,
    reduceMotion: Boolean,
    frames: MutableState<List<BrandBubble>>,
    contentHeight: MutableFloatState
) {
    val newCount = catalog?.brands.orEmpty().size
    engine.append(newCount, reduceMotion)
    frames.value = engine.frames
    contentHeight.floatValue = engine.contentHeight
}
