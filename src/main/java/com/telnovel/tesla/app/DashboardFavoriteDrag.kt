/*
 * Tracks one favorite being dragged in a lazy grid, keeping pointer, draft order and drop fields
 * in Compose state so readers recompose. Callers set pointer, then moveToNearestSlot reorders the
 * draft toward the nearest visible item, and translation yields the draw offset that keeps the
 * item under the pointer.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class DashboardFavoriteDrag(
    val itemId: String,
    private val originalBounds: Rect,
    private val startPointer: Offset,
    initialDraft: DashboardLibraryDraft
) {
    var pointer by mutableStateOf(startPointer)

    var draft by mutableStateOf(initialDraft)
        private set

    var dropping by mutableStateOf(false)
    var dropProgress by mutableStateOf(0f)

    fun moveToNearestSlot(grid: LazyGridState) {
        // Example: original center (50,50) with the pointer moved from (10,10) to (30,15) gives
        // center (70,55).
        val center = originalBounds.center + (pointer - startPointer)
        // Nearest is chosen by squared distance between centers; with no visible items nothing
        // changes.
        val nearest = grid.layoutInfo.visibleItemsInfo.minByOrNull { item ->
            (item.dashboardFavoriteBounds.center - center).getDistanceSquared()
        } ?: return
        val currentIndex = draft.items.indexOfFirst { it.id == itemId }
        val updated = draft.move(currentIndex, nearest.index)
        // Only a new draft instance means the order changed.
        if (updated !== draft) {
            // Keep the current scroll position while the items reorder.
            grid.requestScrollToItem(
                index = grid.firstVisibleItemIndex,
                scrollOffset = grid.firstVisibleItemScrollOffset
            )
            draft = updated
        }
    }

    fun translation(grid: LazyGridState): Offset {
        val item = grid.layoutInfo.visibleItemsInfo.firstOrNull { it.key == itemId }
            ?: return Offset.Zero
        val targetTopLeft = originalBounds.topLeft + (pointer - startPointer)
        // The layout top-left is subtracted so the offset moves the item from its grid slot to the
        // pointer-driven position.
        return targetTopLeft - item.dashboardFavoriteBounds.topLeft
    }
}

internal val androidx.compose.foundation.lazy.grid.LazyGridItemInfo.dashboardFavoriteBounds: Rect
    get() = Rect(
        Offset(offset.x.toFloat(), offset.y.toFloat()),
        androidx.compose.ui.geometry.Size(size.width.toFloat(), size.height.toFloat()),
    )
