package com.telnovel.tesla.app

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

// Drag-start handler for the panel; the start position is ignored.
internal fun BeginPanelDragEffect(
    beginPanelDrag: () -> Unit,
): suspend CoroutineScope.(Offset) -> Unit = { _ ->
    beginPanelDrag()
}
