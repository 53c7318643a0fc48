/*
 * Routes user-driven vertical nested scrolling between a scrollable list and a draggable panel.
 * Before the list scrolls, onPreScroll asks addressSearchPanelConsumesScroll whether the panel
 * should take the delta. After the list scrolls, onPostScroll hands leftover downward delta to the
 * panel while the list sits at its top. Move and settle callbacks are read from State on each
 * call, so the latest lambdas are used. A non-null drag progress marks an active panel drag, and
 * onPreFling then settles the panel.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class PanelScrollConnection(
    private val panelScrollState: ScrollState,
    private val currentPanelProgressDelegate: State<Float>,
    private val movePanelDelegate: State<(Float) -> Float>,
    private val panelDragProgressDelegate: MutableState<Float?>,
    private val settlePanelDelegate: State<(Float) -> Unit>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only direct user input moves the panel; other sources pass through untouched.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        val currentPanelProgress = currentPanelProgressDelegate.value
        return if (
            addressSearchPanelConsumesScroll(
                panelProgress = currentPanelProgress,
                deltaY = available.y,
                listAtTop = panelScrollState.value == 0,
            )
        ) {
            Offset(x = 0f, y = movePanelDelegate.value(available.y))
        } else {
            Offset.Zero
        }
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (source != NestedScrollSource.UserInput || available.y <= 0f || panelScrollState.value != 0) {
            return Offset.Zero
        }
        // Leftover positive delta goes to the panel only while its progress is above zero.
        return if (currentPanelProgressDelegate.value > 0f) {
            Offset(x = 0f, y = movePanelDelegate.value(available.y))
        } else {
            Offset.Zero
        }
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        return if (panelDragProgressDelegate.value != null) {
            settlePanelDelegate.value(available.y)
            // All vertical velocity is reported consumed, so the list gets none of the fling once
            // the panel settles.
            Velocity(x = 0f, y = available.y)
        } else {
            Velocity.Zero
        }
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return super.onPostFling(consumed, available)
    }
}
