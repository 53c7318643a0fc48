/*
 * Settles the picker's pager by stepping whole pages from where a drag began. onPreScroll records
 * the start page, then performFling reads and clears it, picks a target with
 * dashboardLandscapePickerTarget and animates over the pixel distance to it.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import kotlin.jvm.internal.Ref

// Remembers the page a user drag started on so a fling can step relative to it.
internal class DashboardLandscapePickerFling(
    private val state: PagerState,
    private val density: Float,
) : TargetedFlingBehavior, NestedScrollConnection {
    private var dragStart: Int? = null

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Records only the first user delta of a drag; returning Offset.Zero leaves every delta
        // for the pager to scroll.
        if (source == NestedScrollSource.UserInput && available.y != 0f && dragStart == null) {
            dragStart = state.currentPage
        }
        return Offset.Zero
    }

    override suspend fun ScrollScope.performFling(
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit,
    ): Float {
        // With no recorded drag, the current page is the start; clearing the value lets the next
        // drag record afresh.
        val start = dragStart ?: state.currentPage
        dragStart = null
        if (state.pageCount == 0) return initialVelocity

        // Dividing by density gives dp per second, the unit of the target thresholds.
        val target = dashboardLandscapePickerTarget(
            start = start,
            nearest = state.currentPage,
            velocity = initialVelocity / density,
            count = state.pageCount,
        )
        val layout = state.layoutInfo
        val stride = layout.pageSize + layout.pageSpacing
        val distance = state.getOffsetDistanceInPages(target) * stride
        onRemainingDistanceUpdated(distance)
        if (distance != 0f) {
            // consumed holds what scrollBy actually took, so each frame asks only for the rest.
            val consumed = Ref.FloatRef()
            animate(0f, distance, 0f, tween(durationMillis = 280)) { value, _ ->
                consumed.element += scrollBy(value - consumed.element)
                onRemainingDistanceUpdated(distance - consumed.element)
            }
        }
        // Returning zero marks the whole velocity as used.
        return 0f
    }
}
