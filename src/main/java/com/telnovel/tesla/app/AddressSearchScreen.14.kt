package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

@Composable
private fun addressSearchIosParityPreviewContent(state: AddressSearchUiState) {
    // Preview renders the feature screen with no-op callbacks.
    AddressSearchFeatureScreen(
        state = state,
        onBack = {},
        onAction = {},
    )
}

/**
 * A zero deltaY is never consumed. At progress 1 upward drags, and at progress 0 downward drags,
 * are left unconsumed.
 */
fun addressSearchPanelConsumesScroll(panelProgress: Float, deltaY: Float, listAtTop: Boolean): Boolean {
    // The panel takes upward drags until it is fully expanded, and downward drags
    // while the list is scrolled to its top and the panel is not yet collapsed.
    return (deltaY < 0f && panelProgress < 1f) || (deltaY > 0f && listAtTop && panelProgress > 0f)
}
