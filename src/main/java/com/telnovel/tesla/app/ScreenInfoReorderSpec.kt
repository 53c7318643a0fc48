/*
 * Holds one reorderable item's identity, list position, drag threshold and the callbacks a drag
 * uses.
 */
package com.telnovel.tesla.app

internal data class ScreenInfoReorderSpec(
    val itemKey: String,
    val title: String,
    val position: Int,
    val itemCount: Int,
    val thresholdPx: Float,
    val onDragStarted: () -> Unit,
    val onMoveBy: (Int) -> Boolean
)
